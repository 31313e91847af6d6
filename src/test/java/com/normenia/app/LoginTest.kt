package com.normenia.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val server = IrcServerRule()
    @get:Rule val rule = createAndroidComposeRule<ServerActivity>()

    private fun saved() = runBlocking { PreferenceManager(rule.activity).userPreferencesFlow.first() }

    @Test
    fun rememberedLoginReachesTheChatWithTheChannelActiveAndSavesThePreferences() {
        bindableIrcService()
        rule.login(server.port, nick = "remembered", channel = "sohbet", rememberMe = true)
        rule.waitForText("🟢 Bağlandı")
        rule.waitForText("#sohbet")
        rule.onNodeWithText("#sohbet").assertIsSelected()
        assertEquals(UserPreferences("remembered", "127.0.0.1", "${server.port}", "sohbet", true), saved())
    }

    @Test
    fun withoutRememberMeNothingIsSavedAndABlankPasswordReachesConnectAsNone() {
        bindableIrcService()
        val before = saved()
        val chat = rule.login(server.port, nick = "forgotten", password = "  ", rememberMe = false)
        assertNull(chat.intent.getStringExtra(MainActivity.EXTRA_PASSWORD))
        rule.waitForText("🟢 Bağlandı")
        assertEquals(before, saved())
    }
}
