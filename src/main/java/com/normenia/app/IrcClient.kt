/*
 * Runs one IRC connection over a plain socket and keeps the chat state that a Compose UI observes:
 * connection status, the window list, the active window, a message list per window and a user set
 * per channel. connect() opens the socket and registers, then listenLoop reads bytes on an IO
 * thread, cuts them into lines and hands each decoded line to parseLine. parseLine turns server
 * commands into calls to addMessage, ensureWindow, setActiveWindow, addUser and removeUser, most
 * of which post their state changes to the main dispatcher. Every outgoing line goes through
 * sendRaw on a single-threaded dispatcher, so lines leave in call order. joinedChannels is shared
 * by both threads, and addMessage uses it to decide which channel messages to keep.
 */
package com.normenia.app

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.Socket
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance holds at most one live socket; a new connect() opens a fresh socket and closes the
 * previous one.
 */
class IrcClient(private val context: Context) {

    /**
     * Set by connect() and cleared by disconnect(); once writer is null, sendRaw silently drops
     * lines.
     */
    private var socket: Socket? = null
    private var writer: PrintWriter? = null
    /**
     * listenLoop keeps reading while this is non-null, so disconnect() ends the loop by nulling
     * it, although the check only runs between reads.
     */
    private var inputStream: InputStream? = null
    
    /**
     * SupervisorJob means one failed child coroutine does not cancel the scope's other coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // One line at a time, so lines reach the server in the order they were sent.
    private val sendDispatcher = Dispatchers.IO.limitedParallelism(1)

    private val _status = MutableStateFlow<ConnectionStatus>(ConnectionStatus.Disconnected)
    val status: StateFlow<ConnectionStatus> = _status.asStateFlow()

    /**
     * Status is seeded here so the status window has a list before the first connect.
     */
    private val _messages = mutableMapOf<String, SnapshotStateList<ChatMessage>>().apply {
        put("Status", mutableStateListOf())
    }

    /**
     * Starts with only Status; sortWindows keeps Status first whenever a window is added.
     */
    private val _windows = MutableStateFlow(listOf(WindowState("Status")))
    val windows: StateFlow<List<WindowState>> = _windows.asStateFlow()

    private val _activeWindow = MutableStateFlow("Status")
    val activeWindow: StateFlow<String> = _activeWindow.asStateFlow()

    /**
     * Keys keep the channel spelling first seen, and nicks may carry one of the mode prefixes ~ &
     * @ % +.
     */
    private val _users = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val users: StateFlow<Map<String, Set<String>>> = _users.asStateFlow()

    /**
     * Tracks the nick the server currently knows, and changes on 433 and on our own NICK.
     */
    private var currentNick = "NormeNiaUser"
    private var server = "irc.chat.example"
    private var port = 6667
    private var defaultChannel = "#sohbet"
    /**
     * Used for every outgoing line and as the fallback charset when reading.
     */
    private val turkish = Charset.forName("ISO-8859-9")

    // Parameters of the last connect() call, reused by reconnect()
    private var lastNick = "NormeNiaUser"
    private var lastPass: String? = null
    private var lastServer = "irc.chat.example"
    private var lastPort = 6667
    private var lastChannel = "#sohbet"

    // Changed by the reading thread and read on the main thread.
    private val joinedChannels: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Exact name first, then a case-insensitive match, else a new list under the given name;
     * asking for "#Sohbet" when "#sohbet" exists returns the "#sohbet" list.
     */
    fun getMessagesForWindow(window: String): SnapshotStateList<ChatMessage> {
        val actualName = _messages.keys.find { it == window } 
            ?: _messages.keys.find { it.equals(window, ignoreCase = true) } 
            ?: window
        return _messages.getOrPut(actualName) { mutableStateListOf() }
    }

    /**
     * Invalid indices make this a no-op; moving index 0 to 2 in [A, B, C] gives [B, C, A]. The
     * next window added through sortWindows replaces this manual order.
     */
    fun reorderWindows(fromIndex: Int, toIndex: Int) {
        val current = _windows.value.toMutableList()
        if (fromIndex in current.indices && toIndex in current.indices) {
            val item = current.removeAt(fromIndex)
            current.add(toIndex, item)
            _windows.value = current
        }
    }

    /**
     * Status first, then # and & channels, then queries, each group ordered by lowercase name:
     * [bob, #b, Status, #A] becomes [Status, #A, #b, bob].
     */
    private fun sortWindows(list: List<WindowState>): List<WindowState> {
        val status = list.filter { it.name.equals("Status", true) }
        val channels = list.filter { it.name.startsWith("#") || it.name.startsWith("&") }
            .sortedBy { it.name.lowercase(Locale.ROOT) }
        val queries = list.filter { !it.name.equals("Status", true) && !it.name.startsWith("#") && !it.name.startsWith("&") }
            .sortedBy { it.name.lowercase(Locale.ROOT) }
        return status + channels + queries
    }

    /**
     * Stores the raw arguments for reconnect(), then does all network work on the IO scope.
     */
    fun connect(nick: String, pass: String?, srv: String, prt: Int, chan: String) {
        lastNick = nick
        lastPass = pass
        lastServer = srv
        lastPort = prt
        lastChannel = chan
        currentNick = nick
        server = srv
        port = prt
        // Adds a leading # when missing, so "sohbet" becomes "#sohbet"; lastChannel keeps the raw
        // form, and each connect() applies this again.
        defaultChannel = if (chan.startsWith("#")) chan else "#$chan"

        scope.launch {
            try {
                // UI state is reset only when starting from Disconnected, so a connect while
                // Connecting or Connected keeps windows and history.
                if (_status.value == ConnectionStatus.Disconnected) {
                    withContext(Dispatchers.Main) {
                        _windows.value = listOf(WindowState("Status"))
                        _activeWindow.value = "Status"
                        // The Status list is emptied in place: the chat screen keeps showing that object.
                        _messages.keys.retainAll { it == "Status" }
                        getMessagesForWindow("Status").clear()
                        _users.value = emptyMap()
                    }
                }

                _status.value = ConnectionStatus.Connecting
                addMessage("Status", ChatMessage(text = "Sunucuya bağlanılıyor: $server:$port...", type = MessageType.System))
                // The new socket is opened before the old one is closed, so when the old
                // listenLoop reaches its finally block, socket already points elsewhere and the
                // status is left alone.
                val previous = socket
                socket = Socket(server, port)
                previous?.close()
                // Auto-flush is on, so each println goes out at once.
                writer = PrintWriter(OutputStreamWriter(socket!!.getOutputStream(), turkish), true)
                inputStream = socket!!.getInputStream()

                // NICK followed by USER registers the connection; the 0 and * fill USER's mode and
                // unused fields.
                sendRaw("NICK $currentNick")
                sendRaw("USER $currentNick 0 * :NormeNia Android User")
                // NickServ identification is sent once registration completes (001)
                _status.value = ConnectionStatus.Connected
                // Suspends until the stream ends, and listenLoop catches its own read errors, so
                // the catch below handles failures while opening the socket.
                listenLoop()
            } catch (e: Exception) {
                _status.value = ConnectionStatus.Disconnected
                addMessage("Status", ChatMessage(text = "Bağlantı hatası: ${e.message}", type = MessageType.System))
            }
        }
    }

    fun reconnect() {
        connect(lastNick, lastPass, lastServer, lastPort, lastChannel)
    }

    /**
     * Reads 4096-byte chunks and splits on LF, dropping CR; an unfinished line stays in lineBuffer
     * across reads. A chunk "PING :a\r\nPRI" parses "PING :a" and keeps "PRI".
     */
    private suspend fun listenLoop() = withContext(Dispatchers.IO) {
        // The socket is captured at the start so the finally block closes only this connection,
        // even after connect() has replaced the field.
        val connection = socket
        try {
            val buffer = ByteArray(4096)
            val lineBuffer = ByteArrayOutputStream()
            
            while (isActive && inputStream != null) {
                val bytesRead = inputStream!!.read(buffer)
                if (bytesRead == -1) break
                
                for (i in 0 until bytesRead) {
                    val b = buffer[i]
                    if (b == '\n'.toByte()) {
                        val line = decodeLine(lineBuffer.toByteArray())
                        parseLine(line)
                        lineBuffer.reset()
                    } else if (b != '\r'.toByte()) {
                        lineBuffer.write(b.toInt())
                    }
                }
            }
        } catch (e: Exception) {
            // Closing the socket while a read is blocked makes the read throw, so a disconnect
            // also reaches this message.
            addMessage("Status", ChatMessage(text = "Bağlantı koptu.", type = MessageType.System))
        } finally {
            connection?.close()
            // After a reconnect the status belongs to the new connection.
            if (socket === connection) withContext(Dispatchers.Main) { _status.value = ConnectionStatus.Disconnected }
        }
    }

    // Lines that are not valid UTF-8 are decoded as ISO-8859-9
    private fun decodeLine(bytes: ByteArray): String {
        // A lone byte above 0x7F is not valid UTF-8 and decodes to U+FFFD, so the whole line is
        // decoded again as ISO-8859-9. A line that really contains U+FFFD also takes that path.
        val utf8String = String(bytes, StandardCharsets.UTF_8)
        return if (utf8String.contains("\uFFFD")) {
            String(bytes, turkish)
        } else utf8String
    }

    /**
     * Runs on the reading thread, so window and message changes are made through helpers that post
     * to the main dispatcher.
     */
    private fun parseLine(line: String) {
        if (line.startsWith("PING")) {
            // Echoes everything after "PING ", so "PING :abc" is answered with "PONG :abc".
            sendRaw("PONG ${line.substring(5)}")
            return
        }

        // Splits on single spaces. ":bob!u@h PRIVMSG #x :hi" gives prefix "bob!u@h", command
        // PRIVMSG and nick "bob"; a server prefix without "!" becomes the whole nick.
        val parts = line.split(" ")
        if (parts.size < 2) return

        val prefix = if (line.startsWith(":")) parts[0].substring(1) else null
        val command = if (line.startsWith(":")) parts[1] else parts[0]
        val nick = prefix?.substringBefore("!")

        when (command) {
            "NOTICE" -> {
                val msg = line.substringAfter(" :")
                // Notices go to whichever window is active when the line is parsed.
                addMessage(_activeWindow.value, ChatMessage(text = msg, type = MessageType.Notice))
            }
            "001" -> {
                addMessage("Status", ChatMessage(text = line.substringAfter(" :"), type = MessageType.System))
                // Identification waits for 001 because NickServ only takes messages after
                // registration.
                if (!lastPass.isNullOrBlank()) {
                    sendRaw("PRIVMSG NickServ :IDENTIFY $lastPass")
                }
                // Joins the default channel plus #Radyo and #Oyun in one comma-separated JOIN,
                // skipping a duplicate: with default "#Oyun" it sends "JOIN #Oyun,#Radyo".
                val channelsToJoin = mutableListOf(defaultChannel)
                if (!defaultChannel.equals("#Radyo", ignoreCase = true)) channelsToJoin.add("#Radyo")
                if (!defaultChannel.equals("#Oyun", ignoreCase = true)) channelsToJoin.add("#Oyun")
                sendRaw("JOIN ${channelsToJoin.joinToString(",")}")
            }
            "353" -> {
                // In ":srv 353 me = #chan :@op +v bob", token 4 is the channel and the text after
                // " :" is the name list.
                val chan = parts.getOrNull(4) ?: ""
                val names = line.substringAfter(" :").split(" ").filter { it.isNotBlank() }
                
                val normalized = chan.lowercase()
                val map = _users.value.toMutableMap()
                val actualKey = map.keys.find { it.lowercase() == normalized } ?: chan
                val current = map[actualKey] ?: emptySet()
                // A listed name replaces the same nick under another mode prefix (JOIN adds it bare).
                map[actualKey] = current.filterNot { u -> names.any { it.trimStart('~', '&', '@', '%', '+') == u.trimStart('~', '&', '@', '%', '+') } }.toSet() + names
                _users.value = map
            }
            "366" -> {}
            "433" -> {
                // nextInt(9) appends a digit from 0 to 8, so "Ali" may become "Ali4"; each further
                // 433 appends another digit.
                val newNick = currentNick + Random().nextInt(9)
                addMessage("Status", ChatMessage(text = "Rumuz kullanımda ($currentNick), yeni rumuz deneniyor: $newNick", type = MessageType.System))
                currentNick = newNick
                sendRaw("NICK $currentNick")
            }
            "JOIN" -> {
                val chanPart = if (parts.size > 2) parts[2].removePrefix(":") else ""
                // Covers the form where the channel is not the third space-separated token.
                val chan = if (chanPart.isEmpty()) line.substringAfter("JOIN ").removePrefix(":") else chanPart
                if (!chan.isBlank()) {
                    if (nick == currentNick) {
                        joinedChannels.add(chan)
                        ensureWindow(chan)
                        // Focus moves only to the default channel, or to the first channel joined
                        // while Status is active.
                        if (chan.equals(defaultChannel, ignoreCase = true) || _activeWindow.value == "Status") {
                            setActiveWindow(chan)
                        }
                        // Requests a fresh user list so the user map is filled by the 353 replies.
                        sendRaw("NAMES $chan")
                    }
                    // joinedChannels was already updated on this thread, so addMessage's
                    // main-thread check keeps this message.
                    addMessage(chan, ChatMessage(text = "$nick kanala katıldı.", type = MessageType.Join))
                    addUser(chan, nick ?: "")
                }
            }
            "PART" -> {
                val chan = parts[2].removePrefix(":")
                addMessage(chan, ChatMessage(text = "$nick kanaldan ayrıldı.", type = MessageType.Part))
                removeUser(chan, nick ?: "")
                if (nick == currentNick) {
                    joinedChannels.remove(chan)
                    // The server already confirmed the part, so the window closes without sending
                    // another PART.
                    scope.launch(Dispatchers.Main) { closeWindow(chan, false) }
                }
            }
            "NICK" -> if (nick == currentNick) currentNick = parts[2].removePrefix(":")
            "QUIT" -> {
                // Matches the nick under any mode prefix and posts the quit message to each
                // channel where it is found.
                _users.value.keys.forEach { chan ->
                    if (_users.value[chan]?.any { it.trimStart('~', '&', '@', '%', '+') == nick } == true) {
                        addMessage(chan, ChatMessage(text = "$nick çıktı: ${line.substringAfter(" :")}", type = MessageType.Part))
                        removeUser(chan, nick ?: "")
                    }
                }
                // After our own quit, channel messages are dropped unless that channel's window is
                // still open.
                if (nick == currentNick) joinedChannels.clear()
            }
            "PRIVMSG" -> {
                val target = parts[2]
                var msg = line.substringAfter(" :")
                
                val isAction = msg.startsWith("\u0001ACTION ")
                if (isAction) {
                    msg = msg.removePrefix("\u0001ACTION ").removeSuffix("\u0001")
                }
                
                val type = if (isAction) MessageType.Action else MessageType.Normal
                // A case-insensitive substring test, so nick "Ali" also matches "Alice".
                val isMention = msg.contains(currentNick, ignoreCase = true)
                
                // A message sent to our nick opens a query window named after the sender; it is
                // always flagged as a mention and always beeps.
                if (target == currentNick) {
                    val window = nick ?: "Unknown"
                    ensureWindow(window)
                    addMessage(window, ChatMessage(user = nick, text = msg, type = MessageType.Private), true)
                    playNotificationTone()
                } else {
                    addMessage(target, ChatMessage(user = nick, text = msg, type = type), isMention)
                    if (isMention) playNotificationTone()
                }
            }
            else -> if (command.toIntOrNull() != null) addMessage("Status", ChatMessage(text = line.substringAfter(" :"), type = MessageType.System))
        }
    }

    /**
     * Creates a new ToneGenerator for each beep and releases it after the delay; any error is
     * swallowed so a failed beep never reaches the reading loop.
     */
    private fun playNotificationTone() {
        scope.launch {
            try {
                // Short beep of 150 ms
                ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).apply { startTone(ToneGenerator.TONE_PROP_BEEP, 150); delay(150); release() }
            } catch (e: Exception) { }
        }
    }

    /**
     * Lines starting with "/" are treated as commands; otherwise the line is sent and added to the
     * window locally under currentNick, since the window shows only what the client adds.
     */
    fun sendMessage(target: String, text: String) {
        if (text.startsWith("/")) handleSlashCommand(text)
        else {
            sendRaw("PRIVMSG $target :$text")
            addMessage(target, ChatMessage(user = currentNick, text = text))
        }
    }

    // Tells #Radyo, which the client always joins, whether the radio is on.
    fun announceRadioStatus(on: Boolean) {
        // Does nothing unless connected, because writer may be null.
        if (_status.value != ConnectionStatus.Connected) return
        val action = if (on) "radyoyu açtı" else "radyoyu kapattı"
        sendRaw("PRIVMSG #Radyo :\u0001ACTION $action\u0001")
        addMessage("#Radyo", ChatMessage(text = "* $currentNick $action", type = MessageType.Action))
    }

    /**
     * The command name is matched case-insensitively and its arguments are split on single spaces;
     * commands without a case are sent raw, so "/whois bob" becomes "WHOIS bob".
     */
    private fun handleSlashCommand(commandLine: String) {
        val parts = commandLine.substring(1).split(" ")
        val cmd = parts[0].uppercase()
        val args = parts.drop(1)

        val target = _activeWindow.value

        when (cmd) {
            "J", "JOIN" -> {
                val chan = args.getOrNull(0) ?: return
                // "/j sohbet" sends "JOIN #sohbet"; the window appears only after the server
                // confirms the JOIN.
                val formattedChan = if (chan.startsWith("#")) chan else "#$chan"
                sendRaw("JOIN $formattedChan")
            }
            "PART" -> sendRaw("PART $target")
            "NICK" -> sendRaw("NICK ${args.getOrNull(0) ?: ""}")
            "QUIT" -> disconnect()
            "ME" -> {
                val action = args.joinToString(" ")
                sendRaw("PRIVMSG $target :\u0001ACTION $action\u0001")
                addMessage(target, ChatMessage(text = "* $currentNick $action", type = MessageType.Action))
            }
            "MSG" -> {
                val dest = args.getOrNull(0)
                val msg = args.drop(1).joinToString(" ")
                if (dest != null && msg.isNotEmpty()) {
                    // The query window is opened first so the echoed line has a window to land in.
                    ensureWindow(dest)
                    sendMessage(dest, msg)
                }
            }
            "IDENTIFY" -> sendRaw("PRIVMSG NickServ :IDENTIFY ${args.joinToString(" ")}")
            else -> sendRaw("$cmd ${args.joinToString(" ")}")
        }
    }

    private fun sendRaw(line: String) {
        // Fire-and-forget: coroutines on sendDispatcher run one at a time, so writes happen in
        // launch order.
        scope.launch(sendDispatcher) { writer?.println(line) }
    }

    /**
     * Runs on the main thread. A channel line is kept only if the channel is joined or its window
     * is still open; the text goes to the window's existing spelling, and a new window is appended
     * and sorted.
     */
    private fun addMessage(window: String, msg: ChatMessage, isMention: Boolean = false) {
        scope.launch(Dispatchers.Main) {
            // Drop messages for channels that are neither joined nor open
            val isChannel = window.startsWith("#") || window.startsWith("&")
            // joinedChannels compares exact case, so the window check below repeats the test
            // ignoring case.
            if (isChannel && !joinedChannels.contains(window)) {
                if (_windows.value.none { it.name.equals(window, ignoreCase = true) }) return@launch
            }

            val normalized = window.lowercase()
            val existingWindowState = _windows.value.find { it.name.lowercase() == normalized }
            val windowNameToUse = existingWindowState?.name ?: window
            
            val list = _messages.getOrPut(windowNameToUse) { mutableStateListOf() }
            list.add(msg)
            
            // Lines for the active window never set the unread or mention flags.
            if (!windowNameToUse.equals(_activeWindow.value, ignoreCase = true)) {
                updateWindowState(windowNameToUse, hasUnread = true, hasMention = isMention)
            }
            
            if (existingWindowState == null) {
                val newList = _windows.value + WindowState(windowNameToUse)
                _windows.value = sortWindows(newList)
            }
        }
    }

    /**
     * Only raises flags and never clears them: a window with hasMention true keeps it when called
     * with false. setActiveWindow clears them.
     */
    private fun updateWindowState(window: String, hasUnread: Boolean, hasMention: Boolean) {
        val normalized = window.lowercase()
        _windows.value = _windows.value.map {
            if (it.name.lowercase() == normalized) {
                it.copy(
                    hasUnread = hasUnread || it.hasUnread,
                    hasMention = hasMention || it.hasMention
                )
            } else it
        }
    }

    /**
     * Posted to the main thread, so the window appears after the caller returns; the match ignores
     * case, and a new message list is stored under the given spelling.
     */
    fun ensureWindow(window: String) {
        scope.launch(Dispatchers.Main) {
            val normalized = window.lowercase()
            if (!_windows.value.any { it.name.lowercase() == normalized }) {
                val newList = _windows.value + WindowState(window)
                _windows.value = sortWindows(newList)
                _messages.getOrPut(window) { mutableStateListOf() }
            }
        }
    }

    fun setActiveWindow(window: String) {
        // Set at once, so a JOIN read right after this one sees that a window is already chosen.
        _activeWindow.value = window
        // The posted step swaps in the window's stored spelling, clears its flags and refreshes
        // the user list for # channels.
        scope.launch(Dispatchers.Main) {
            val normalized = window.lowercase()
            val actualName = _windows.value.find { it.name.lowercase() == normalized }?.name ?: window
            
            _activeWindow.value = actualName
            _windows.value = _windows.value.map {
                if (it.name.lowercase() == normalized) it.copy(hasUnread = false, hasMention = false) else it
            }
            if (actualName.startsWith("#")) sendRaw("NAMES $actualName")
        }
    }

    /**
     * Runs on the caller's thread; Status can never be closed.
     */
    fun closeWindow(window: String, sendPart: Boolean = true) {
        val normalized = window.lowercase()
        val isChannel = window.startsWith("#") || window.startsWith("&")
        // PART is sent only for channels and only when sendPart is true; removal from
        // joinedChannels uses the given spelling.
        if (window.equals("Status", ignoreCase = true)) return
        if (isChannel && sendPart) {
            sendRaw("PART $window")
            joinedChannels.remove(window)
        }
        
        val actualName = _windows.value.find { it.name.lowercase() == normalized }?.name ?: window
        _windows.value = _windows.value.filter { it.name.lowercase() != normalized }
        _messages.remove(actualName)
        
        // The channel's user entry goes with the window, and focus falls back to Status if this
        // window was active.
        val map = _users.value.toMutableMap()
        val actualUserKey = map.keys.find { it.lowercase() == normalized }
        if (actualUserKey != null) map.remove(actualUserKey)
        _users.value = map
        
        if (_activeWindow.value.lowercase() == normalized) _activeWindow.value = "Status"
    }

    /**
     * Blank nicks are ignored; the nick is added bare, and a later 353 replaces it with its
     * prefixed form.
     */
    private fun addUser(chan: String, nick: String) {
        if (nick.isBlank()) return
        val normalized = chan.lowercase()
        val map = _users.value.toMutableMap()
        val actualKey = map.keys.find { it.lowercase() == normalized } ?: chan
        val current = map[actualKey] ?: emptySet()
        map[actualKey] = current + nick
        _users.value = map
    }

    private fun removeUser(chan: String, nick: String) {
        val normalized = chan.lowercase()
        val map = _users.value.toMutableMap()
        val actualKey = map.keys.find { it.lowercase() == normalized } ?: chan
        val current = map[actualKey] ?: emptySet()
        // Matches ignoring the mode prefix: {"@bob", "ann"} without "bob" becomes {"ann"}. A
        // missing channel gets an empty entry.
        map[actualKey] = current.filterNot { it.trimStart('~', '&', '@', '%', '+') == nick }.toSet()
        _users.value = map
    }

    fun disconnect() {
        // Set at once so the UI changes before the socket is closed.
        _status.value = ConnectionStatus.Disconnected
        scope.launch(Dispatchers.IO) {
            try {
                // The 300 ms wait gives the send dispatcher time to write QUIT before the socket
                // closes.
                sendRaw("QUIT :Uygulamadan cikis yapildi")
                delay(300)
                socket?.close()
                // Clearing the fields makes later sendRaw calls no-ops, and listenLoop stops at
                // its next loop check.
                socket = null
                inputStream = null
                writer = null
            } catch (e: Exception) { }
        }
    }
}
