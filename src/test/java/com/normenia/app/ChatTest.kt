/*
 * Robolectric UI tests for connecting, receiving, sending, tabs, the user list, nick completion,
 * scrolling and reconnecting, driven through IrcAppTest's test IRC server. Each test logs in with
 * chat() and creates scripted peers with peer(). It either sends raw IRC lines as a peer or
 * interacts with the compose UI. It then checks what the peers receive and the client's windows,
 * users and status flows. Waits go through rule.waitFor and peer.expect, because the client works
 * asynchronously.
 */
package com.normenia.app

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.TextRange
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatTest : IrcAppTest() {
    /**
     * onNode fails unless exactly one node matches, so this relies on the chat screen having a
     * single editable field.
     */
    private fun input() = rule.onNode(hasSetTextAction())

    /**
     * performTextInput appends to any text already in the field, so text that was not sent stays
     * in front of the next input.
     */
    private fun send(text: String) {
        input().performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun connectJoinsTheChosenAndFixedChannelsAndIdentifiesToNickServ() {
        val nickServ = peer("NickServ")
        chat(password = "gizli")
        // Dropping everything up to the first space removes the line's prefix, leaving only the
        // command as sent.
        assertEquals("PRIVMSG NickServ :IDENTIFY gizli", nickServ.expect { "IDENTIFY" in it }.substringAfter(" "))
        // Windows list Status first, then the fixed channels and the chosen channel in this order.
        // The chosen channel becomes the active window.
        assertEquals(listOf("Status", "#Oyun", "#Radyo", "#sohbet"), client.windows.value.map { it.name })
        assertEquals("#sohbet", client.activeWindow.value)
    }

    @Test
    fun aTakenNickIsRetriedWithADigit() {
        // A peer already holds the nick tester, so the client must join under tester followed by
        // one digit.
        val taken = peer("tester", "#sohbet")
        chat()
        assertTrue(taken.expect { " JOIN " in it }.matches(Regex(":tester\\d!.* JOIN :#sohbet")))
    }

    @Test
    fun aRefusedConnectionShowsTheErrorInStatus() {
        // Binding port 0 yields a free port that is closed again straight away, so connecting to
        // it is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        service
        rule.login(closedPort)
        rule.waitForText("Bağlantı hatası", substring = true)
        rule.onNodeWithText("🔴 Bağlantı Kesildi").assertExists()
    }

    @Test
    fun receivedLinesShowInTheirWindowsAndMentionsAndQueriesMarkTheirTabs() {
        val alice = peer("alice")
        chat()
        alice.send("JOIN #sohbet,#Oyun")
        rule.waitForText("alice kanala katıldı.")
        alice.send("PRIVMSG #sohbet :merhaba")
        alice.send("PRIVMSG #sohbet :\u0001ACTION dans ediyor\u0001")
        alice.send("PRIVMSG #sohbet :ğüşıöç", turkish)
        alice.send("PRIVMSG #sohbet :\u00034,1kırmızı\u0003 \u0002kalın\u000F")
        alice.send("NOTICE tester :duyuru")
        listOf("merhaba", "dans ediyor", "ğüşıöç", "kırmızı kalın", "duyuru").forEach { rule.waitForText(it) }
        alice.send("PRIVMSG #Oyun :tester, oyun?")
        rule.waitFor("the mention in #Oyun") { window("#Oyun").hasMention }
        alice.send("PRIVMSG tester :selam")
        rule.waitFor("the query window") { client.windows.value.any { it.name == "alice" } }
        // A private message opens a query window for the sender, marked both unread and mentioned.
        assertEquals(WindowState("alice", hasUnread = true, hasMention = true), window("alice"))
        // One tone for the mention in #Oyun and one for the private message.
        rule.waitFor("a tone for each") { ShadowToneGenerator.getPlayedTones().size == 2 }
    }

    @Test
    fun joinPartAndQuitShowAndChangeTheUserList() {
        val bob = peer("bob", "#sohbet")
        chat()
        val alice = peer("alice", "#sohbet")
        rule.waitForText("alice kanala katıldı.")
        // bob was in the channel before the others, and his name is expected with the @ prefix.
        rule.waitFor("the names") { client.users.value["#sohbet"] == setOf("tester", "@bob", "alice") }
        alice.send("PART #sohbet")
        rule.waitForText("alice kanaldan ayrıldı.")
        bob.send("QUIT :hoşça kal")
        rule.waitForText("bob çıktı: \"hoşça kal\"")
        assertEquals(setOf("tester"), client.users.value["#sohbet"])
    }

    @Test
    fun typedTextGoesToTheActiveWindowAndCommandsReachTheServer() {
        val alice = peer("alice", "#sohbet")
        chat()
        send("   ")
        send("selam herkese")
        // The blank first send went nowhere and stayed in the field. The second typed text was
        // appended to it, so the server receives "   selam herkese" as a single message.
        assertTrue(alice.expect { "PRIVMSG" in it }.endsWith("PRIVMSG #sohbet :   selam herkese"))
        rule.waitForText("   selam herkese")
        repeat(200) { client.sendMessage("#sohbet", "sıra $it") }
        // Two hundred quick sends must reach the peer complete and in order.
        repeat(200) { i -> assertTrue(alice.expect { "sıra" in it }.endsWith("sıra $i")) }
        send("/me dans ediyor")
        alice.expect { it.endsWith("PRIVMSG #sohbet :\u0001ACTION dans ediyor\u0001") }
        send("/msg alice gizli")
        alice.expect { it.endsWith("PRIVMSG alice :gizli") }
        send("/whois alice")
        send("/j yeni")
        rule.waitFor("the raw WHOIS answer and the JOIN") {
            client.getMessagesForWindow("Status").any { it.text == "End of WHOIS list" } &&
                client.windows.value.map { it.name }.containsAll(listOf("alice", "#yeni"))
        }
        send("/nick yeninick")
        alice.expect { it.startsWith(":tester!") && it.endsWith("NICK :yeninick") }
        send("/part")
        // /part without a channel leaves the active window, and the PART already carries the new
        // nick.
        alice.expect { it.startsWith(":yeninick!") && " PART #sohbet" in it }
        rule.waitFor("the #sohbet tab to close") { client.windows.value.none { it.name == "#sohbet" } }
    }

    @Test
    fun selectingATabClearsItsMarksAndTabsCloseAndMove() {
        val alice = peer("alice", "#Oyun")
        chat()
        alice.send("PRIVMSG tester :selam")
        rule.waitFor("the query window") { client.windows.value.any { it.name == "alice" } }
        // Tapped at its start, away from the ✖.
        rule.onNodeWithText("alice").performScrollTo().performTouchInput { click(centerLeft) }
        rule.waitFor("its marks to clear") { window("alice") == WindowState("alice") }
        rule.onNodeWithText("✖").performClick()
        rule.waitFor("the query tab to close") { client.windows.value.none { it.name == "alice" } }
        // A long press moves the tab one place right: Status, #Oyun, #Radyo, #sohbet becomes
        // Status, #Radyo, #Oyun, #sohbet.
        rule.onNodeWithText("#Oyun").performTouchInput { longClick() }
        rule.waitFor("#Oyun to move one place right") {
            client.windows.value.map { it.name } == listOf("Status", "#Radyo", "#Oyun", "#sohbet")
        }
        // Closing a channel window from code sends PART as well.
        client.closeWindow("#Oyun")
        alice.expect { it.startsWith(":tester!") && " PART #Oyun" in it }
        rule.waitFor("the channel tab to close") { client.windows.value.none { it.name == "#Oyun" } }
    }

    @Test
    fun theUserListShowsTheSortedNamesAndRunsTheChosenAction() {
        chat()
        val alice = peer("alice", "#sohbet")
        rule.waitForText("alice kanala katıldı.")
        rule.onNodeWithContentDescription("Toggle Names List").performClick()
        // The count covers both tester and alice.
        rule.waitForText("Kullanıcılar (2)")
        rule.onNodeWithText("alice").performClick()
        // Dismissing with Kapat closes the dialog without sending any action.
        rule.onNodeWithText("Kapat").performClick()
        rule.onNodeWithText("Op Ver (+o)").assertDoesNotExist()
        rule.onNodeWithText("alice").performClick()
        rule.onNodeWithText("Op Ver (+o)").performClick()
        alice.expect { it.startsWith(":tester!") && it.endsWith("MODE #sohbet +o alice") }
        client.sendMessage("#sohbet", "/mode #sohbet +b alice")
        // The client widens the bare nick to the mask alice!*@* before sending MODE.
        alice.expect { it.endsWith("MODE #sohbet +b alice!*@*") }
        rule.onNodeWithText("alice").performClick()
        // The action list sits in a height-limited lazy column, so the last entry is scrolled into
        // view through the scrollable node that holds the first entry.
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Op Ver (+o)"))).performScrollToNode(hasText("Banı Kaldır (-b)"))
        rule.onNodeWithText("Banı Kaldır (-b)").performClick()
        alice.expect { it.endsWith("MODE #sohbet -b alice!*@*") }
        rule.onNodeWithText("alice").performClick()
        rule.onNodeWithText("Özel Mesaj Gönder").performClick()
        rule.waitFor("the query window to open") { client.activeWindow.value == "alice" }
    }

    @Test
    fun twoLettersOfANickOfferItAndAChipOrTabCompletesIt() {
        chat()
        peer("alice", "#sohbet")
        rule.waitForText("alice kanala katıldı.")
        input().performTextInput("selam al")
        rule.onNodeWithText("alice").performClick()
        // The chip replaces the typed "al" with "alice " and puts the cursor at the end: "selam "
        // plus "alice " is 12 characters.
        input().assert(hasText("selam alice ")).assert(SemanticsMatcher.expectValue(SemanticsProperties.TextSelectionRange, TextRange(12)))
        input().performTextClearance()
        input().performTextInput("al")
        input().performKeyInput { pressKey(Key.Tab) }
        input().assert(hasText("alice "))
        input().performTextClearance()
        input().performTextInput("al")
        rule.onNodeWithContentDescription("Tab Autocomplete").performClick()
        input().assert(hasText("alice "))
    }

    @Test
    fun newMessagesFollowTheBottomAndTheRoundButtonReturnsToIt() {
        val alice = peer("alice", "#sohbet")
        chat()
        repeat(30) {
            alice.send("PRIVMSG #sohbet :satır $it")
            rule.waitForText("satır $it")
        }
        // Five lines arrive in one write joined by CRLF, and all of them must be split and shown.
        alice.send((0..4).joinToString("\r\n") { "PRIVMSG #sohbet :toplu $it" })
        rule.waitForText("toplu 4")
        // Scrolled to the top, a new line must not pull the view down. The next checks see the
        // oldest line but not the newest.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        alice.send("PRIVMSG #sohbet :yukarıda")
        rule.waitFor("the line to arrive") { client.getMessagesForWindow("#sohbet").any { it.text == "yukarıda" } }
        rule.onNodeWithText("satır 0").assertExists()
        rule.onNodeWithText("satır 29").assertDoesNotExist()
        rule.onNodeWithContentDescription("Scroll to latest").performClick()
        rule.waitForText("yukarıda")
    }

    @Test
    fun reconnectRepeatsTheLastConnectAfterTheServerDropsIt() {
        chat()
        // Restarting the server drops the connection, which the status text shows as disconnected.
        server.restart()
        rule.waitForText("🔴 Bağlantı Kesildi")
        val alice = peer("alice", "#sohbet")
        client.reconnect()
        alice.expect { it.startsWith(":tester!") && it.endsWith("JOIN :#sohbet") }
        rule.waitForText("🟢 Bağlandı")
        // Reconnecting while connected first sends QUIT and then joins again. The following prefix
        // check has no "!", so it also accepts tester followed by a digit.
        client.reconnect()
        alice.expect { it.startsWith(":tester!") && " QUIT " in it }
        alice.expect { it.startsWith(":tester") && it.endsWith("JOIN :#sohbet") }
        rule.waitForIdle()
        assertEquals(ConnectionStatus.Connected, client.status.value)
    }
}
