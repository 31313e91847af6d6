/*
 * Helpers for running the app against a real ngircd process under Robolectric. IrcServerRule
 * starts the server on a loopback port. IrcAppTest and login fill ServerActivity's form, then
 * build MainActivity from the intent it starts. IrcPeer is a raw socket user that sends and awaits
 * protocol lines. Both waitFor and IrcPeer.expect call waitForIdle between checks, so the app's
 * main looper keeps handling socket input while the test waits. chat() touches the lazy service
 * before logging in, so the bindable IrcService is registered before MainActivity binds.
 */
package com.normenia.app

import android.content.ComponentName
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.Charset
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * IrcPeer decodes every incoming line with this charset, whatever encoding the app sent it in.
 */
val turkish: Charset = Charset.forName("ISO-8859-9")

/** Runs the main looper and Compose until the condition holds. */
fun AndroidComposeTestRule<*, *>.waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The condition is still checked once after the deadline passes, so a condition that comes
    // true at the last moment passes instead of failing.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/**
 * With substring false the node text must match exactly.
 */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) =
    waitFor("\"$text\" on screen") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Debian's ngircd on a free loopback port, with the config in src/test/resources. */
class IrcServerRule : ExternalResource() {
    /**
     * Stays the same across restart, so the app can reconnect to the same address.
     */
    var port = 0
    private lateinit var process: Process

    override fun before() {
        // Binds an ephemeral port only to learn a free number, then closes the socket so ngircd
        // can bind it.
        port = ServerSocket(0).use { it.localPort }
        start()
    }

    /** Drops every connection and starts again on the same port. */
    fun restart() {
        after()
        start()
    }

    private fun start() {
        val conf = File.createTempFile("ngircd", ".conf")
        // The resource config is a template, and each @PORT@ in it becomes the chosen port.
        conf.writeText(javaClass.getResource("/ngircd.conf")!!.readText().replace("@PORT@", "$port"))
        process = ProcessBuilder("ngircd", "-n", "-f", conf.path).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val deadline = System.currentTimeMillis() + 10_000
        // Treats the server as ready once a TCP connect succeeds, retrying every 50 ms for up to
        // 10 seconds.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            if (System.currentTimeMillis() > deadline) fail("ngircd did not start")
            Thread.sleep(50)
        }
    }

    override fun after() {
        process.destroy()
        // Waits for the process to exit, so the port is released before restart starts a new
        // server on it.
        process.waitFor()
    }
}

/** A second IRC user on the test server, playing the other side of the chat. */
class IrcPeer(private val rule: AndroidComposeTestRule<*, *>, val nick: String, port: Int) : AutoCloseable {
    private val socket = Socket("127.0.0.1", port)
    private val lines = LinkedBlockingQueue<String>()

    init {
        // A daemon reader thread, so it never keeps the JVM alive. It ends quietly through
        // runCatching once close shuts the socket.
        Thread {
            runCatching {
                socket.getInputStream().bufferedReader(turkish).forEachLine { line ->
                    if (line.startsWith("PING")) send("PONG" + line.substring(4)) else lines.add(line)
                }
            }
        }.apply { isDaemon = true }.start()
        // Registers the user and blocks until the server's 001 reply arrives.
        send("NICK $nick")
        send("USER $nick 0 * :peer")
        expect { " 001 " in it }
    }

    fun send(line: String, charset: Charset = Charsets.UTF_8) {
        // Synchronised because the reader thread also writes PONG replies, and two writers could
        // interleave their bytes.
        synchronized(socket) { socket.getOutputStream().apply { write("$line\r\n".toByteArray(charset)); flush() } }
    }

    /** The next line that matches, running the app's main looper while waiting. */
    fun expect(timeoutMs: Long = 10_000, predicate: (String) -> Boolean): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        val seen = mutableListOf<String>()
        while (System.currentTimeMillis() < deadline) {
            rule.waitForIdle()
            // Lines that fail the predicate are consumed here and kept only for the failure
            // message.
            val line = lines.poll(20, TimeUnit.MILLISECONDS) ?: continue
            if (predicate(line)) return line
            seen += line
        }
        fail("$nick got no matching line; got $seen")
        // Never reached, since fail throws; it gives the function its String-returning end.
        throw AssertionError()
    }

    override fun close() = socket.close()
}

/** The IrcService that Android would create for MainActivity's bind. */
fun bindableIrcService(): ServiceController<IrcService> {
    val service = Robolectric.buildService(IrcService::class.java).create()
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    // Any bindService to IrcService's component now receives this service's binder.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, IrcService::class.java), service.get().onBind(null))
    return service
}

/** The app as a user runs it, against ngircd: the login screen, then the chat bound to IrcService. */
abstract class IrcAppTest {
    @get:Rule val server = IrcServerRule()
    @get:Rule val rule = createAndroidComposeRule<ServerActivity>()

    /**
     * Created on first use; chat touches it before login so that MainActivity's bind finds it.
     */
    val service by lazy { bindableIrcService() }
    val client get() = service.get().ircClient
    private lateinit var chatController: ActivityController<MainActivity>
    val chatActivity: MainActivity get() = chatController.get()

    fun peer(nick: String, vararg channels: String) = IrcPeer(rule, nick, server.port).apply {
        // Each JOIN waits for the 366 reply, so the peer is in every listed channel before the
        // test goes on.
        channels.forEach { channel -> send("JOIN $channel"); expect { " 366 " in it } }
    }

    fun chat(nick: String = "tester", channel: String = "sohbet", password: String = "", rememberMe: Boolean = false) {
        service
        chatController = rule.login(server.port, nick, channel, password, rememberMe)
        rule.waitForText("🟢 Bağlandı")
        // Waits until the client holds exactly 4 windows.
        rule.waitFor("the channels to be joined") { client.windows.value.size == 4 }
    }

    /**
     * single throws unless exactly one window has this name.
     */
    fun window(name: String) = client.windows.value.single { it.name == name }

    /** Closes the chat, so that lines the client reads after the test recompose no screen of it. */
    @After fun closeChat() {
        if (::chatController.isInitialized) chatController.pause().stop().destroy()
    }
}

/** Fills the login form of ServerActivity, presses Connect and opens the chat that it starts. */
fun AndroidComposeTestRule<ActivityScenarioRule<ServerActivity>, ServerActivity>.login(
    port: Int, nick: String = "tester", channel: String = "sohbet", password: String = "", rememberMe: Boolean = false
): ActivityController<MainActivity> {
    waitForText("Bağlan")
    onNodeWithText("Rumuz").performTextReplacement(nick)
    onNodeWithText("Sunucu").performTextReplacement("127.0.0.1")
    onNodeWithText("Port").performTextReplacement("$port")
    onNodeWithText("Kanal").performTextReplacement(channel)
    onNodeWithText("Şifre").performTextReplacement(password)
    val box = onNode(isToggleable())
    // Clicks the checkbox only when its current state differs from rememberMe, so the box ends in
    // the requested state either way.
    if ((box.fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On) != rememberMe) box.performScrollTo().performClick()
    onNodeWithText("Bağlan").performScrollTo().performClick()
    val shadow = shadowOf(activity)
    // peek leaves the intent queued; the next line takes it off the queue.
    waitFor("the chat to be started") { shadow.peekNextStartedActivity() != null }
    val chat = shadow.nextStartedActivity
    // Stops ServerActivity so that only the chat remains active.
    activityRule.scenario.moveToState(Lifecycle.State.CREATED)
    return Robolectric.buildActivity(MainActivity::class.java, chat).setup()
}
