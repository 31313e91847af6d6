/*
 * Logs in through the form and checks what reaches MainActivity, IrcService and the saved
 * UserPreferences, both with rememberMe on and with it off.
 */
package com.normenia.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest : IrcAppTest() {
    /**
     * Blocks for the first value the preferences flow emits.
     */
    private fun saved() = runBlocking { PreferenceManager(rule.activity).userPreferencesFlow.first() }

    @Test
    fun rememberedLoginReachesTheChatWithTheChannelActiveAndSavesThePreferences() {
        chat(nick = "remembered", rememberMe = true)
        assertEquals(IrcService::class.java.name, shadowOf(chatActivity.application).nextStartedService.component!!.className)
        rule.onNodeWithText("#sohbet").assertIsSelected()
        // The port is saved as a string.
        assertEquals(UserPreferences("remembered", "127.0.0.1", "${server.port}", "sohbet", true), saved())
    }

    @Test
    fun withoutRememberMeNothingIsSavedAndABlankPasswordReachesConnectAsNone() {
        val before = saved()
        // A whitespace-only password counts as blank.
        chat(nick = "forgotten", password = "  ")
        // A blank password leaves the intent without the password extra.
        assertNull(chatActivity.intent.getStringExtra(MainActivity.EXTRA_PASSWORD))
        // Comparing with the value read before login shows that this login saved nothing.
        assertEquals(before, saved())
    }
}
