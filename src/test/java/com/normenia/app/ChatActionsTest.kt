/*
 * Robolectric UI tests for the chat screen's radio, settings, exit and foreground-notification
 * behaviour, built on IrcAppTest's chat login, IRC peers and compose rule. The radio tests
 * register a fake stream with ShadowMediaPlayer before logging in. They then watch the player's
 * state and the CTCP ACTION lines a listener in #Radyo receives. The other tests follow the
 * intents the chat activity starts and the service it stops, and rebuild those activities to check
 * what the next screen shows.
 */
package com.normenia.app

import android.app.Notification
import android.app.NotificationManager
import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ChatActionsTest : IrcAppTest() {
    private val radioOn = "PRIVMSG #Radyo :\u0001ACTION radyoyu açtı\u0001"
    private val radioOff = "PRIVMSG #Radyo :\u0001ACTION radyoyu kapattı\u0001"

    /**
     * Registers a 60-second fake stream for the URL taken from the normenia.radio.url system
     * property, with an optional preparation delay in milliseconds. It can also schedule an error
     * at the given playback offset, using what 1 and extra 0.
     */
    private fun stream(errorAfterMs: Int? = null, preparingMs: Int = 0) = ShadowMediaPlayer.MediaInfo(60_000, preparingMs).also { info ->
        errorAfterMs?.let { info.scheduleErrorAtOffset(it, 1, 0) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(System.getProperty("normenia.radio.url")), info)
    }

    @Test
    fun playPauseAndStopDriveTheStreamAndAnnounceIt() {
        // A 500 ms preparation delay leaves time for the second tap to land while the stream is
        // still preparing.
        stream(preparingMs = 500)
        var player: MediaPlayer? = null
        // Keeps the created player so its shadow state can be checked. EMULATE makes calls made in
        // the wrong player state behave like a real MediaPlayer instead of throwing.
        ShadowMediaPlayer.setCreateListener { created, shadow ->
            player = created
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        }
        chat()
        val listener = peer("dinleyici", "#Radyo")
        rule.onNodeWithContentDescription("Play Radio").performClick()
        listener.expect { it.endsWith(radioOn) }
        // Tapped again while the stream is still preparing.
        rule.onNodeWithContentDescription("Play Radio").performClick()
        // Advancing the main looper by one second passes the 500 ms preparation, so after both
        // taps the player should have reached STARTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        rule.waitFor("the pause icon") { rule.onAllNodesWithContentDescription("Pause Radio").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithContentDescription("Pause Radio").performClick()
        listener.expect { it.endsWith(radioOff) }
        rule.onNodeWithContentDescription("Play Radio").performClick()
        listener.expect { it.endsWith(radioOn) }
        rule.onNodeWithContentDescription("Stop Radio").performClick()
        listener.expect { it.endsWith(radioOff) }
        rule.waitFor("the play icon") { rule.onAllNodesWithContentDescription("Play Radio").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun aStreamErrorLeavesTheRadioStoppedAndTheNextPlayBuildsANewPlayer() {
        // The stream fails one second into playback.
        stream(errorAfterMs = 1000)
        var players = 0
        // Counts every MediaPlayer created during the test.
        ShadowMediaPlayer.setCreateListener { _, _ -> players++ }
        chat()
        rule.onNodeWithContentDescription("Play Radio").performClick()
        rule.waitFor("the pause icon") { rule.onAllNodesWithContentDescription("Pause Radio").fetchSemanticsNodes().size == 1 }
        // Advancing two seconds runs past the one-second error offset, after which the play icon
        // must return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.waitFor("the play icon") { rule.onAllNodesWithContentDescription("Play Radio").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithContentDescription("Play Radio").performClick()
        rule.waitFor("the pause icon") { rule.onAllNodesWithContentDescription("Pause Radio").fetchSemanticsNodes().size == 1 }
        // Two players means the play after the error built a fresh player instead of reusing the
        // failed one.
        assertEquals(2, players)
    }

    @Test
    fun settingsShowTheSavedValuesAndASavedNicknameReachesTheNextLogin() {
        // Remember-me is on, so the login values are stored and the settings form shows them.
        chat(rememberMe = true)
        rule.onNodeWithContentDescription("Settings").performClick()
        // The Settings button only starts an intent, so the activity is built here from the intent
        // the chat activity started.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(chatActivity).nextStartedActivity).setup()
        rule.waitForText("Kaydet")
        rule.onNodeWithText("Rumuz").assert(hasText("tester"))
        rule.onNodeWithText("Port").assert(hasText("${server.port}"))
        rule.onNodeWithText("Rumuz").performTextReplacement("yenirumuz")
        // The form scrolls, so the save button is scrolled into view before the click.
        rule.onNodeWithText("Kaydet").performScrollTo().performClick()
        rule.waitFor("the settings to close") { settings.get().isFinishing }
        settings.pause().stop().destroy()
        // A fresh login screen reads the stored preferences, so the nickname saved in settings
        // must appear in its field.
        Robolectric.buildActivity(ServerActivity::class.java).setup()
        rule.waitForText("Bağlan")
        rule.onNodeWithText("Rumuz").assert(hasText("yenirumuz"))
    }

    @Test
    fun exitStopsTheServiceQuitsAndShowsTheLogin() {
        chat()
        val alice = peer("alice", "#sohbet")
        rule.onNodeWithContentDescription("Exit").performClick()
        alice.expect { it.startsWith(":tester!") && " QUIT " in it }
        // Exiting must both stop IrcService and open the login screen. The peer also sees tester's
        // QUIT.
        assertEquals(IrcService::class.java.name, shadowOf(chatActivity.application).nextStoppedService.component!!.className)
        val login = shadowOf(chatActivity).nextStartedActivity
        assertEquals(ServerActivity::class.java.name, login.component!!.className)
        Robolectric.buildActivity(ServerActivity::class.java, login).setup()
        rule.waitForText("Bağlan")
    }

    @Test
    fun theServiceNotificationFollowsTheStatusAndOpensTheRunningChat() {
        // Before any login, the service's foreground notification already shows the waiting text.
        assertEquals("Bağlantı bekleniyor...", shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        chat()
        val notifications = shadowOf(chatActivity.getSystemService(NotificationManager::class.java))
        fun text() = notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT)
        rule.waitFor("the connected notification") { text() == "Sunucuya bağlı..." }
        val alice = peer("alice", "#sohbet")
        // The notification's content intent carries no login extras, so the second MainActivity
        // only binds and shows the running client without connecting again.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(notifications.getNotification(1).contentIntent).savedIntent).setup()
        rule.waitFor("the running chat on both screens") { rule.onAllNodesWithText("#sohbet").fetchSemanticsNodes().size == 2 }
        // Exactly one connecting line in Status shows that opening the chat from the notification
        // did not start a second connection.
        assertEquals(1, client.getMessagesForWindow("Status").count { it.text.startsWith("Sunucuya bağlanılıyor") })
        // Destroying the service sends QUIT and removes notification 1.
        service.destroy()
        alice.expect { it.startsWith(":tester!") && " QUIT " in it }
        rule.waitForIdle()
        assertNull(notifications.getNotification(1))
    }
}
