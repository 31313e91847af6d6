/*
 * Renders the IRC chat screen: it collects the client's window, active-window, connection-status
 * and per-window user flows, plus the radio's playing flag, as Compose state. That state drives a
 * gradient header (top bar and window tabs), a message list that follows new lines, an optional
 * user panel for channel windows, nick suggestions and an input bar. Data flows down from
 * IrcClient and RadioPlayer into composables. Taps flow back up through small helpers that call
 * the client or player, or that rewrite the shared input and suggestion-index states. The input
 * text, suggestion index and user-panel toggle live only in ChatScreen, so they are passed as
 * MutableState to the helpers that change them.
 */
package com.normenia.app

import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.FormatIndentIncrease
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.normenia.app.ui.theme.ActiveGold
import com.normenia.app.ui.theme.CoralRed
import com.normenia.app.ui.theme.HighContrastWhite
import com.normenia.app.ui.theme.MintGreen
import com.normenia.app.ui.theme.VibrantAmber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Hosts all screen state and effects. Child composables are mostly stateless and get values or
 * callbacks, apart from the input and selection states handed down as MutableState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(ircClient: IrcClient, radioPlayer: RadioPlayer) {
    // These four stay as State objects rather than delegated values. Helpers such as
    // handleUserAction and onSendClick take State parameters and read .value when a click runs,
    // not when the lambda was built.
    val windows = ircClient.windows.collectAsState()
    val activeWindow = ircClient.activeWindow.collectAsState()
    val status = ircClient.status.collectAsState()
    val usersMap = ircClient.users.collectAsState()
    // Delegated, so the radio onClick lambdas capture the value from the latest composition; each
    // recomposition rebuilds them with the fresh flag.
    val isPlaying by radioPlayer.isPlaying.collectAsState()

    // Messages of the active window, remembered per window
    val currentWindow = activeWindow.value
    // Fetched once per window switch and reused. It is a SnapshotStateList, so lines added to it
    // recompose every reader of its size or contents without fetching the list again.
    val currentMessages = remember(currentWindow) { ircClient.getMessagesForWindow(currentWindow) }
    // A window with no entry in the users map, such as a query or the status window, gets an empty
    // set. Suggestions and the side panel then stay empty.
    val currentUsers = usersMap.value[currentWindow] ?: emptySet()

    // A TextFieldValue rather than a String, because the completion code needs the cursor position
    // held in its selection.
    val inputText = remember { mutableStateOf(TextFieldValue("")) }
    val showUserList = remember { mutableStateOf(false) }

    // Suggestion logic
    val currentText = inputText.value.text
    // Recomputed only when the text or the user set changes; moving the cursor alone keeps the old
    // list. Example: text "hello al" with the cursor at the end gives last word "al". Users
    // {"@alice", "+Alan", "bob"} trim to "alice", "Alan", "bob", filter case-insensitively to
    // "alice", "Alan", and sort by lowercase to ["Alan", "alice"]. A last word shorter than two
    // characters gives an empty list.
    val suggestions = remember(currentText, currentUsers) {
        val cursorPos = inputText.value.selection.start
        val textBeforeCursor = inputText.value.text.substring(0, cursorPos)
        // split(" ") always returns at least one element, so the fallback is never taken. Text
        // ending in a space yields an empty last word and no suggestions.
        val lastWord = textBeforeCursor.split(" ").lastOrNull() ?: ""
        if (lastWord.length >= 2) {
            currentUsers.map { it.trimStart('~', '&', '@', '%', '+') }
                .filter { it.startsWith(lastWord, ignoreCase = true) }
                .sortedBy { it.lowercase() }
        } else emptyList()
    }
    
    // -1 means no chip is highlighted; any other value indexes the current suggestions list.
    val selectedSuggestionIndex = remember { mutableStateOf(-1) }
    
    // Reset selection when suggestions change
    LaunchedEffect(suggestions) {
        // Effect keys are compared by equality. A new list with the same names therefore keeps the
        // highlight, and only a different set of names clears it.
        selectedSuggestionIndex.value = -1
    }

    // Auto-scroll logic
    val scrollState = rememberLazyListState()
    // Scope tied to this composition. Scroll and radio coroutines launched from button clicks are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Track whether user is at bottom
    val isAtBottom = remember { derivedStateOf {
        // Wrapped in derivedStateOf, so the scroll-button visibility recomposes only when this
        // boolean flips, not on every scroll frame. Example: 50 items with last visible index 48
        // gives 48 >= 48, which counts as the bottom.
        val lastVisibleItem = scrollState.layoutInfo.visibleItemsInfo.lastOrNull()
        val totalItems = scrollState.layoutInfo.totalItemsCount
        // An empty or not-yet-laid-out list counts as being at the bottom, so the first messages
        // still trigger the auto-scroll. A new message is laid out before the auto-scroll reads
        // this, so the row before it still counts as the bottom.
        if (lastVisibleItem == null || totalItems == 0) true
        else lastVisibleItem.index >= totalItems - 2
    }}

    // The message count before the newest lines, so a burst of rows laid out in one frame is
    // measured against where the list stood before it came.
    val followedCount = remember(currentWindow) { mutableStateOf(currentMessages.size) }

    // Auto-scroll to bottom when new messages arrive and the list is already at the bottom
    LaunchedEffect(currentMessages.size) {
        // New messages scroll the view only when the list was at the bottom, so reading older
        // history is not interrupted. As in isAtBottom, the row before the last counts.
        val lastVisible = scrollState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
        // Example: followedCount is 40 and two lines arrive in one frame, making 42. A last
        // visible index of 38 passes (38 >= 38) and the list scrolls to index 41. A reader parked
        // at index 30 stays put. No layout yet (null) also scrolls.
        if (currentMessages.isNotEmpty() && (lastVisible == null || lastVisible >= followedCount.value - 2)) {
            // Always at least 0 here, since the list was just checked to be non-empty.
            val itemIndex = currentMessages.size - 1
            if (itemIndex >= 0) {
                // Suspends until the animation ends. A further size change restarts this effect
                // and cancels the animation mid-way.
                scrollState.animateScrollToItem(itemIndex)
            }
        }
        // Not reached when newer lines cancel the scroll, so they are measured from before it.
        followedCount.value = currentMessages.size
    }

    // Jump to bottom when switching windows
    LaunchedEffect(currentWindow) {
        // Also runs on first composition. currentMessages already points at the new window's list,
        // because its remember was re-keyed in the same composition.
        if (currentMessages.isNotEmpty()) {
            val itemIndex = currentMessages.size - 1
            if (itemIndex >= 0) {
                // Jumps without animation, so a window switch lands directly on the newest line
                // instead of scrolling through the history.
                scrollState.scrollToItem(itemIndex)
            }
        }
    }

    // Three stacked regions: the header with a gradient background, a middle row that takes all
    // remaining height via weight(1f), and the suggestion and input area at the bottom.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top Bar on a vertical gradient
        val glassGradient = Brush.verticalGradient(
            colors = listOf(
                Color(0xFF120524),
                Color(0xFF0A1128)
            )
        )
        // The gradient sits on this inner column, so both the top bar and the tab row share one
        // continuous background.
        Column(
            modifier = Modifier.background(glassGradient),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TopAppBar(
                title = { chatTitleContent(status) },
                actions = {
                    // ── Play / Pause radio toggle ──
                    IconButton(
                        onClick = {
                            scope.launch {
                                // Uses the isPlaying value captured at composition to decide
                                // between pausing and starting.
                                if (isPlaying) {
                                    radioPlayer.pause()
                                    // The pause is announced to IRC right after the player call,
                                    // and is not conditional on anything the player returns.
                                    ircClient.announceRadioStatus(false)
                                } else {
                                    val success = radioPlayer.play()
                                    // play reports whether playback started; the status goes out
                                    // to IRC only on success, so a failed start is not announced.
                                    if (success) ircClient.announceRadioStatus(true)
                                }
                            }
                        }
                    ) {
                        Icon(
                            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (isPlaying) "Pause Radio" else "Play Radio",
                            tint = if (isPlaying) ActiveGold else Color.White
                        )
                    }
                    // ── Stop (fully release) radio ──
                    IconButton(
                        onClick = {
                            scope.launch {
                                radioPlayer.stop()
                                // Stop is always followed by an announcement that the radio is
                                // off, whether or not it was playing.
                                ircClient.announceRadioStatus(false)
                            }
                        }
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Stop,
                            contentDescription = "Stop Radio",
                            tint = Color.White
                        )
                    }
                    IconButton(onClick = { showUserList.value = !showUserList.value }) {
                        // Gold tint shows that the user panel is toggled on, even in windows where
                        // it is not drawn.
                        Icon(
                            imageVector = Icons.Filled.People,
                            contentDescription = "Toggle Names List",
                            tint = if (showUserList.value) ActiveGold else Color.White
                        )
                    }
                    val context = LocalContext.current
                    IconButton(onClick = { SettingsActivity.start(context) }) {
                        Icon(
                            imageVector = Icons.Filled.Settings,
                            contentDescription = "Settings",
                            tint = Color.White
                        )
                    }
                    IconButton(onClick = { 
                        context.stopService(Intent(context, IrcService::class.java))
                        ircClient.disconnect()
                        // Return to ServerActivity
                        val intent = Intent(context, ServerActivity::class.java).apply {
                            // NEW_TASK lets the start work from a context that is not an activity.
                            // CLEAR_TOP removes activities above an existing ServerActivity in the
                            // task, so the chat screen is not left on the back stack.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                        context.startActivity(intent)
                    }) {
                        // Exit order: stop the foreground service, disconnect the client, then
                        // open the server picker.
                        Icon(Icons.Default.ExitToApp, "Exit", tint = Color.White)
                    }
                },
                // Transparent top bar so the gradient shows
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = HighContrastWhite
                )
            )

            // Window Tabs
            WindowTabBar(
                windows = windows.value,
                activeWindow = currentWindow,
                onWindowClick = { selectWindow(ircClient, it) },
                onCloseClick = { closeChatWindow(ircClient, it) },
                onReorder = { from, to -> reorderChatWindows(ircClient, from, to) }
            )
        }

        // Middle Area: Messages + Optional Users List
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Left: Message List with Scroll-to-Bottom button
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight().background(Color.White),
                contentAlignment = Alignment.TopStart
            ) {
                // scrollState is shared with the auto-scroll effects, isAtBottom and the scroll
                // button, so all of them read and move the same list.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = scrollState
                ) {
                    // The LazyListScope receiver is passed explicitly because messageItems is a
                    // plain function, not an extension.
                    messageItems(currentMessages, this)
                }

                // Scroll-to-Bottom button
                val showScrollButton = !isAtBottom.value && currentMessages.isNotEmpty()
                // Shown only when the reader has scrolled up from the bottom and there is at least
                // one message.
                androidx.compose.animation.AnimatedVisibility(
                    visible = showScrollButton,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
                ) {
                    // The button is declared as an AnimatedVisibilityScope extension, and the
                    // content lambda supplies that receiver.
                    ScrollToBottomButton(scope, currentMessages, scrollState)
                }
            }

            // Optional Users Side Panel — only in channel windows
            val isChannel = currentWindow.startsWith("#") || currentWindow.startsWith("&")
            // The toggle survives window switches. The panel disappears in query or status windows
            // and returns when a channel is active again. Only names starting with "#" or "&"
            // count as channels.
            if (showUserList.value && isChannel) {
                // Converted to a list in the set's own iteration order; no sorting happens here.
                UserListSidePanel(
                    users = currentUsers.toList(),
                    onUserAction = { target, action ->
                        handleUserAction(ircClient, showUserList, activeWindow, target, action)
                    }
                )
            }
        }

        // Bottom: Suggestions (AnimatedVisibility) + Chat Input Bar
        Column {
            // Suggestion List
            // Hidden once the text ends with a space
            val showSuggestions = suggestions.isNotEmpty() && !inputText.value.text.endsWith(" ")
            // Visibility follows showSuggestions, so the chip row slides in and out as the last
            // word gains or loses matches.
            AnimatedVisibility(
                visible = showSuggestions
            ) {
                // Chip taps complete through completeNick, while the Tab path below goes through
                // applySelectedSuggestion; both replace the word before the cursor.
                SuggestionRow(suggestions, selectedSuggestionIndex, inputText)
            }

            // Chat Input Bar
            ChatInputBar(
                text = inputText.value,
                onTextChange = { inputText.value = it },
                onSend = { onSendClick(ircClient, inputText, activeWindow) },
                onTabPressed = {
                    if (suggestions.isNotEmpty()) {
                        // With none highlighted, Tab takes the first suggestion.
                        selectedSuggestionIndex.value = selectedSuggestionIndex.value.coerceIn(suggestions.indices)
                        // Example: suggestions ["Alan", "alice"] with index -1 clamp to 0 and
                        // insert "Alan ". The text then ends with a space, so suggestions empty
                        // out and a second Tab does nothing until more letters are typed.
                        applySelectedSuggestion(suggestions, selectedSuggestionIndex, inputText)
                    }
                }
            )
        }
    }
}

// ─── Helper functions used by ChatScreen ───

private fun onSendClick(ircClient: IrcClient, inputText: MutableState<TextFieldValue>, activeWindow: State<String>) {
    // Blank input, including whitespace only, is neither sent nor cleared.
    val textToSend = inputText.value.text
    if (textToSend.isNotBlank()) {
        // The raw text goes to the active window unchanged; handleUserAction also sends slash
        // commands through this same call.
        ircClient.sendMessage(activeWindow.value, textToSend)
        // Cleared only after a send, leaving the cursor at position 0.
        inputText.value = TextFieldValue("")
    }
}

/**
 * Example: text "hi al there" with the cursor at 5 gives before-text "hi al" and last word "al".
 * The new text is "hi " + "Alan" + " " + " there" = "hi Alan  there", length 14. The cursor goes
 * to 14 - (11 - 5) = 8, just after "Alan ".
 */
private fun applySelectedSuggestion(suggestions: List<String>, selectedSuggestionIndex: MutableState<Int>, inputText: MutableState<TextFieldValue>) {
    // The index must be within suggestions. The only caller clamps it before calling.
    val winner = suggestions[selectedSuggestionIndex.value]
    val text = inputText.value
    val cursorPos = text.selection.start
    val textBeforeCursor = text.text.substring(0, cursorPos)
    val words = textBeforeCursor.split(" ")
    // split always yields at least one element, so last() cannot throw. An empty last word means
    // the nick is simply inserted at the cursor.
    val lastWord = words.last()
    val newText = textBeforeCursor.substring(0, textBeforeCursor.length - lastWord.length) + winner + " " +
            text.text.substring(cursorPos)
    // The cursor sits at the new length minus the untouched tail after the old cursor, which
    // places it right after the inserted nick and its space.
    inputText.value = TextFieldValue(newText, TextRange(newText.length - (text.text.length - cursorPos)))
    // Clears the highlight so the next Tab starts again from the first suggestion.
    selectedSuggestionIndex.value = -1
}

private suspend fun scrollToLatestMessage(messages: SnapshotStateList<ChatMessage>, scrollState: LazyListState) {
    // Does nothing on an empty list; otherwise it animates to the last index.
    if (messages.isNotEmpty()) scrollState.animateScrollToItem(messages.size - 1)
}

@Composable
private fun ChatScrollFabIcon() {
    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Scroll to latest")
}

// The connect button: disconnects while connected, otherwise repeats the last connect.
private fun toggleConnection(ircClient: IrcClient, status: State<ConnectionStatus>) {
    // The status is read at call time, so the branch follows the current connection state, not the
    // one from composition.
    if (status.value == ConnectionStatus.Connected) ircClient.disconnect() else ircClient.reconnect()
}

@Composable
private fun NamesListIcon() {
    Icon(imageVector = Icons.Filled.People, contentDescription = "Toggle Names List", tint = Color.White)
}

@Composable
private fun chatTitleContent(status: State<ConnectionStatus>) {
    // Passing the State and reading .value inside StatusIndicator's caller keeps status changes
    // from invalidating more than this title.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("NormeNiaIrc", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        StatusIndicator(status.value)
    }
}

// An empty list, or a last visible item within the final two, counts as the bottom.
private fun isScrolledToBottom(state: LazyListState): Boolean {
    val visibleItems = state.layoutInfo.visibleItemsInfo

    val lastVisibleItem = visibleItems.lastOrNull()

    // Unlike isAtBottom, a non-empty list with no visible items counts as not at the bottom.
    // Example: 10 items with last visible index 8 gives 8 >= 8, which is true.
    return if (state.layoutInfo.totalItemsCount == 0) true
    else lastVisibleItem != null && lastVisibleItem.index >= (state.layoutInfo.totalItemsCount - 2)
}
@Composable
private fun RowScope.chatTopBarActions(
    radioPlayer: RadioPlayer,
    scope: CoroutineScope,
    status: State<ConnectionStatus>,
    ircClient: IrcClient,
    isPlaying: State<Boolean>,
    showUserList: MutableState<Boolean>
) {
    // Play and pause are both left to the player's own toggle; nothing is announced to IRC from
    // here.
    IconButton(onClick = { radioPlayer.toggle() }) {
        Icon(
            imageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = "Radyo",
            tint = if (isPlaying.value) MintGreen else Color.White
        )
    }
    IconButton(onClick = { showUserList.value = !showUserList.value }) {
        NamesListIcon()
    }
    // Animates the tint between CoralRed while connected and MintGreen otherwise whenever the
    // status changes.
    val buttonColor = animateColorAsState(
        targetValue = if (status.value == ConnectionStatus.Connected) CoralRed else MintGreen
    )
    // The connect or disconnect runs on the IO dispatcher, so any blocking work in the client
    // stays off the main thread.
    IconButton(onClick = { scope.launch(Dispatchers.IO) { toggleConnection(ircClient, status) } }) {
        ConnectButtonIcon(status, buttonColor)
    }
}

/** Composes connect icon. */
@Composable
private fun ConnectButtonIcon(status: State<ConnectionStatus>, buttonColor: State<Color>) {
    // The icon and its description both switch with the connection state; the tint comes from the
    // animated color passed in.
    val isConnected = status.value == ConnectionStatus.Connected
    Icon(
        imageVector = if (isConnected) Icons.Default.PowerSettingsNew else Icons.Default.Link,
        contentDescription = if (isConnected) "Çık" else "Bağlan",
        tint = buttonColor.value
    )
}

/** Selects window. */
private fun selectWindow(ircClient: IrcClient, name: String) = ircClient.setActiveWindow(name)

/** Closes chat window. */
private fun closeChatWindow(ircClient: IrcClient, name: String) = ircClient.closeWindow(name, true)

/** Reorders chat windows. */
private fun reorderChatWindows(ircClient: IrcClient, from: Int, to: Int) = ircClient.reorderWindows(from, to)

/** Composes message items. */
private fun messageItems(
    currentMessages: SnapshotStateList<ChatMessage>,
    lazyColumn: LazyListScope
) {
    // No item key is given, so rows are identified by position. Appended lines keep the earlier
    // rows' identity.
    lazyColumn.items(currentMessages) { message ->
        ChatMessageItem(message)
    }
}

/** Composes scroll to bottom button. */
@Composable
private fun AnimatedVisibilityScope.ScrollToBottomButton(
    scope: CoroutineScope,
    currentMessages: SnapshotStateList<ChatMessage>,
    scrollState: LazyListState
) {
    // The click lambda is remembered on its three captures, so the same instance is reused across
    // recompositions while they stay equal.
    FloatingActionButton(
        onClick = remember(scope, currentMessages, scrollState) {
            { scope.launch { scrollToLatestMessage(currentMessages, scrollState) } }
        },
        modifier = Modifier.size(48.dp),
        shape = CircleShape,
        containerColor = VibrantAmber,
        contentColor = Color.Black
    ) { ChatScrollFabIcon() }
}

/** Handles user action. */
private fun handleUserAction(
    ircClient: IrcClient,
    showUserList: MutableState<Boolean>,
    activeWindow: State<String>,
    user: String,
    action: UserAction
) {
    when (action) {
        // ensureWindow runs before setActiveWindow so the query window exists when it is selected.
        // The panel is then hidden, because a query is not a channel.
        UserAction.Query -> {
            ircClient.ensureWindow(user)
            ircClient.setActiveWindow(user)
            showUserList.value = false
        }
        // Mode and kick commands name the window that is active when the click runs. Example:
        // window "#chat", user "bob" and Op send "/mode #chat +o bob" to "#chat".
        UserAction.Op -> ircClient.sendMessage(activeWindow.value, "/mode ${activeWindow.value} +o $user")
        UserAction.DeOp -> ircClient.sendMessage(activeWindow.value, "/mode ${activeWindow.value} -o $user")
        UserAction.Voice -> ircClient.sendMessage(activeWindow.value, "/mode ${activeWindow.value} +v $user")
        UserAction.DeVoice -> ircClient.sendMessage(activeWindow.value, "/mode ${activeWindow.value} -v $user")
        UserAction.Kick -> ircClient.sendMessage(activeWindow.value, "/kick ${activeWindow.value} $user")
        // The bare nick is sent as the ban mask; a target that already carries "-b " lifts the ban.
        UserAction.Ban -> ircClient.sendMessage(activeWindow.value, "/mode ${activeWindow.value} ${if (user.startsWith("-b ")) user else "+b $user"}")
        // Whois does not name the channel, but it is still sent through the active window.
        UserAction.Whois -> ircClient.sendMessage(activeWindow.value, "/whois $user")
    }
}

/** Composes suggestion row. */
@Composable
private fun AnimatedVisibilityScope.SuggestionRow(
    suggestions: List<String>,
    selectedIndex: MutableState<Int>,
    inputText: MutableState<TextFieldValue>
) {
    // Scrolls sideways, so long suggestion lists stay on one line instead of wrapping.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF8F9FA))
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The highlight follows selectedIndex. A tap does not touch the index, but the completed
        // text ends in a space, which empties the suggestions and lets the LaunchedEffect reset
        // it.
        suggestions.forEachIndexed { index, suggestion ->
            SuggestionChip(
                text = suggestion,
                isSelected = index == selectedIndex.value,
                onClick = remember(suggestion) {
                    { inputText.value = completeNick(inputText.value, suggestion) }
                }
            )
        }
    }
}

/** Handles input update. */
private fun updateInput(inputText: MutableState<TextFieldValue>, value: TextFieldValue) {
    // Assigns the field value whole, keeping both text and selection.
    inputText.value = value
}

/** Sends input. */
private fun sendInput(
    ircClient: IrcClient,
    inputText: MutableState<TextFieldValue>,
    activeWindow: State<String>
) {
    // Same rule as onSendClick: blank text is kept and nothing is sent.
    if (inputText.value.text.isNotBlank()) {
        ircClient.sendMessage(activeWindow.value, inputText.value.text)
        inputText.value = TextFieldValue("")
    }
}

// Replaces the word before the cursor with the nick and places the cursor after it
private fun completeNick(current: TextFieldValue, nick: String): TextFieldValue {
    // Example: "hi al there" with the cursor at 5 gives before-text "hi al". lastIndexOf(" ") is
    // 2, so the word starts at 3. The result is "hi Alan " + " there", with the cursor at 8.
    val cursor = current.selection.start
    val textBeforeCursor = current.text.substring(0, cursor)
    val textAfterCursor = current.text.substring(cursor)
    // With no space before the cursor, lastIndexOf returns -1, so the word starts at 0 and the
    // whole prefix is replaced.
    val lastWordStart = textBeforeCursor.lastIndexOf(" ") + 1
    val newTextBefore = current.text.substring(0, lastWordStart) + nick + " "
    return TextFieldValue(newTextBefore + textAfterCursor, TextRange(newTextBefore.length))
}

@Composable
fun SuggestionChip(text: String, isSelected: Boolean, onClick: () -> Unit) {
    // The selected chip gets an amber fill and black text; the others are white with dark gray
    // text.
    Surface(
        onClick = onClick, color = if (isSelected) VibrantAmber else Color.White, shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, Color.LightGray),
        modifier = Modifier.padding(vertical = 2.dp)
    ) {
        Text(text = text, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (isSelected) Color.Black else Color.DarkGray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WindowTabBar(
    windows: List<WindowState>,
    activeWindow: String,
    onWindowClick: (String) -> Unit,
    onCloseClick: (String) -> Unit,
    onReorder: (Int, Int) -> Unit
) {
    // Matching ignores case. If the active name is not among the tabs, the row falls back to index
    // 0.
    val indexRaw = windows.indexOfFirst { it.name.equals(activeWindow, ignoreCase = true) }
    val selectedIndex = if (indexRaw >= 0) indexRaw else 0

    ScrollableTabRow(
        selectedTabIndex = selectedIndex,
        containerColor = Color.Transparent,
        contentColor = VibrantAmber,
        edgePadding = 0.dp,
        indicator = { tabPositions ->
            if (selectedIndex < tabPositions.size) {
                // The guard above skips the indicator when no tab sits at selectedIndex, for
                // example an empty window list where the fallback index 0 has no position.
                TabRowDefaults.SecondaryIndicator(
                    modifier = Modifier.tabIndicatorOffset(tabPositions[selectedIndex]),
                    color = Color(0xFFBB86FC)
                )
            }
        },
        // Removes the horizontal divider line completely
        divider = {}
    ) {
        windows.forEachIndexed { index, window ->
            val name = window.name
            // No close mark is shown for names starting with "#" or for the status window in any
            // case; every other tab gets one.
            val isCloseable = !name.startsWith("#") && !name.equals("Status", ignoreCase = true)
            val isSelected = name.equals(activeWindow, ignoreCase = true)

            // Each tab owns its own looping transition. The alpha swings from 1 to 0.3 in 500 ms
            // and back, a one-second cycle, and is read only by the mention dot.
            val infiniteTransition = rememberInfiniteTransition(label = "pulse")
            val mentionAlpha by infiniteTransition.animateFloat(
                initialValue = 1f, targetValue = 0.3f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 500, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "mentionPulse"
            )

            // A tap selects the window through onWindowClick. The inner Box adds the long-press
            // reorder gesture on top of the tab.
            Tab(
                selected = isSelected, onClick = { onWindowClick(name) },
                modifier = Modifier.padding(0.dp),
                text = {
                    Box(
                        modifier = Modifier
                            .pointerInput(index, windows, onReorder) {
                                // A long press moves the tab one place to the right
                                detectDragGesturesAfterLongPress(
                                    onDragStart = { if (index < windows.size - 1) onReorder(index, index + 1) },
                                    onDrag = { change, _ -> change.consume() }
                                )
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The pulsing 8 dp dot appears only for windows flagged with a
                            // mention.
                            if (window.hasMention) {
                                Box(
                                    modifier = Modifier
                                        .size(8.dp)
                                        .background(VibrantAmber.copy(alpha = mentionAlpha), RoundedCornerShape(4.dp))
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                            }

                            Text(text = name, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)

                            if (isCloseable) {
                                Spacer(modifier = Modifier.width(6.dp))
                                // Its own clickable closes the window through onCloseClick, which
                                // calls closeWindow with true.
                                Text("✖", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color.Red, modifier = Modifier.clickable { onCloseClick(name) })
                            }
                        }
                    }
                }
            )
        }
    }
}

// Content of a single tab in the window tab bar: move arrows, title and close icon.
@Composable
private fun WindowTabItem(
    window: String,
    isQuery: Boolean,
    index: Int,
    windows: List<String>,
    isSelected: Boolean,
    windowState: WindowState,
    onCloseClick: (String) -> Unit,
    onReorder: (Int, Int) -> Unit,
    mentionAlpha: State<Float>
) {
    // The move arrows appear only on the selected tab: left is hidden at index 0 and right at the
    // last index, so onReorder always gets an in-range target.
    Row(
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // sol ok
        if (index > 0 && isSelected) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBackIos,
                contentDescription = "Sola Taşı",
                modifier = Modifier
                    .size(12.dp)
                    .clickable { onReorder(index, index - 1) },
                tint = Color.Gray
            )
        }

        // sekme metni
        val baseColor = when {
            // Color priority is selected, then mention, then unread, then query, then default. A
            // selected tab never shows the mention pulse.
            isSelected -> Color.Cyan
            // Reading mentionAlpha.value here recomposes this text on each animation frame while
            // the mention branch is active.
            windowState.hasMention -> Color.Magenta.copy(
                alpha = mentionAlpha.value
            )
            windowState.hasUnread -> ActiveGold
            isQuery -> Color(0xFFBB86FC)
            else -> HighContrastWhite
        }

        Text(
            text = window,
            color = baseColor,
            fontSize = 13.sp,
            fontWeight = if (isSelected || windowState.hasUnread || windowState.hasMention) {
                // Bold marks the selected tab and any tab with unread lines or a mention.
                FontWeight.Bold
            } else {
                FontWeight.Normal
            },
            modifier = Modifier.padding(horizontal = 4.dp)
        )

        // sağ ok
        if (index < windows.size - 1 && isSelected) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                contentDescription = "Sağa Taşı",
                modifier = Modifier
                    .size(12.dp)
                    .clickable { onReorder(index, index + 1) },
                tint = Color.Gray
            )
        }

        // kapama simgesi
        if (!window.equals("Status", ignoreCase = true)) {
            // Here only the status window lacks a close icon; channel names get one too.
            Spacer(modifier = Modifier.width(4.dp))
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Kapat",
                modifier = Modifier
                    .size(14.dp)
                    .clickable { onCloseClick(window) },
                tint = Color.Gray
            )
        }
    }
}

@Composable
fun StatusIndicator(status: ConnectionStatus) {
    // sunucu bağlantı durumu göstergesi
    val data = when (status) {
        // The when has no else branch, so it compiles only while these three cases cover every
        // ConnectionStatus.
        ConnectionStatus.Connected -> "🟢 Bağlandı" to MintGreen
        ConnectionStatus.Connecting -> "🟡 Bağlanıyor..." to VibrantAmber
        ConnectionStatus.Disconnected -> "🔴 Bağlantı Kesildi" to CoralRed
    }

    Text(
        text = data.first,
        color = data.second,
        fontSize = 12.sp
    )
}

@Composable
fun ChatMessageItem(msg: ChatMessage) {
    // A prefix row with the time and sender, then the body, which takes the remaining width so
    // long lines wrap beside the prefix.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Prefix Area (Time + Sender)
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "[${msg.timestamp}] ",
                color = Color.Gray.copy(alpha = 0.8f),
                fontSize = 12.sp
            )
            
            // Lines without a user, such as system lines, show only the timestamp before the body.
            if (msg.user != null) {
                Text(
                    text = "${msg.user}: ",
                    color = if (msg.type == MessageType.Private) Color(0xFF009393) else Color(0xFF00007F), // Teal for PM
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Message Body
        val bodyColor = when (msg.type) {
            MessageType.Join -> Color(0xFF009300) // Green
            MessageType.Part -> Color(0xFF7F0000) // Maroon
            MessageType.System -> Color(0xFF00007F) // Navy
            MessageType.Action -> Color(0xFF9C009C) // Purple
            MessageType.Notice -> Color(0xFF00007F) // Navy
            else -> Color(0xFF212121)
        }

        // The message text passes through the mIRC parser before display. bodyColor is the base
        // color chosen from the message type.
        Text(
            text = MircColorParser.parseMircText(msg.text),
            modifier = Modifier
                .weight(1f)
                .padding(0.dp),
            color = bodyColor,
            fontSize = 14.sp
        )
    }
}

/**
 * Stateless about its text: the value comes in and every edit goes out through onTextChange. Only
 * focus and keyboard state are held here.
 */
@Composable
fun ChatInputBar(
    text: TextFieldValue,
    onTextChange: (TextFieldValue) -> Unit,
    onSend: () -> Unit,
    onTabPressed: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color(0xFFF8F9FA),
        tonalElevation = 4.dp
    ) {
        Row(
            modifier = Modifier
                .padding(8.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tab button for autocompletion
            IconButton(
                onClick = onTabPressed,
                modifier = Modifier.size(36.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.FormatIndentIncrease,
                    contentDescription = "Tab Autocomplete",
                    tint = Color(0xFF87CEEB), // Sky cyan
                    modifier = Modifier.size(20.dp)
                )
            }
            
            Spacer(Modifier.width(4.dp))
            
            val focusManager = androidx.compose.ui.platform.LocalFocusManager.current
            // Remembered so the same requester stays attached to the field across recompositions.
            val focusRequester = remember { androidx.compose.ui.focus.FocusRequester() }
            // Whether the text field should keep the keyboard open
            val keepFocused = remember { mutableStateOf(false) }

            // Limited to three visible lines; the decoration box layers the hint under the inner
            // field.
            BasicTextField(
                value = text,
                onValueChange = { newVal ->
                    onTextChange(newVal)
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onPreviewKeyEvent { event ->
                        // Intercept Tab key for autocompletion
                        if (event.key == Key.Tab && event.type == KeyEventType.KeyDown) {
                            // Returning true consumes the key-down, so a hardware Tab completes
                            // the nick instead of moving focus. Focus is then cleared, which also
                            // hides the keyboard.
                            onTabPressed()
                            keepFocused.value = false // Decouple focus for autocompletion
                            focusManager.clearFocus()  // Dismiss keyboard
                            return@onPreviewKeyEvent true
                        }
                        false
                    }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                textStyle = androidx.compose.ui.text.TextStyle(
                    color = Color(0xFF212121),
                    fontSize = 16.sp
                ),
                cursorBrush = androidx.compose.ui.graphics.SolidColor(Color(0xFF212121)),
                maxLines = 3,
                decorationBox = { innerTextField ->
                    if (text.text.isEmpty()) {
                        // The hint is drawn only while the text is empty; the inner field is
                        // always drawn after it.
                        Text("Type a message...", color = Color.Gray)
                    }
                    innerTextField()
                }
            )
            
            // Keyboard button to show/hide keyboard
            IconButton(
                onClick = {
                    if (keepFocused.value) {
                        // Hiding clears both the flag and focus, so a later send will not reopen
                        // the keyboard.
                        keepFocused.value = false
                        focusManager.clearFocus()
                    } else {
                        keepFocused.value = true
                        try {
                            // Asking for focus brings up the soft keyboard, and the flag makes
                            // later sends keep it open.
                            focusRequester.requestFocus()
                        } catch (e: Exception) {
                            // FocusRequester might not be attached yet
                        }
                    }
                },
                modifier = Modifier.size(40.dp)
            ) {
                Icon(
                    imageVector = if (keepFocused.value) Icons.Default.Keyboard else Icons.Default.KeyboardHide,
                    contentDescription = if (keepFocused.value) "Hide Keyboard" else "Show Keyboard",
                    tint = Color.Gray
                )
            }
            
            IconButton(
                onClick = {
                    onSend()
                    if (keepFocused.value) {
                        try {
                            // The text has already been cleared by onSend, and focus is asked for
                            // again so the keyboard stays up for the next line.
                            focusRequester.requestFocus()
                        } catch (e: Exception) { }
                    }
                },
                modifier = Modifier.size(48.dp)
            ) {
                Icon(Icons.Default.Send, contentDescription = "Send", tint = Color.Cyan)
            }
        }
    }
}

// The user-action buttons and the helper composables of the user list side
// panel.
@Composable
private fun BanItem(
    onUserAction: (String, UserAction) -> Unit,
    selectedUser: MutableState<String?>
) {
    // The click requires selectedUser to be set: the !! throws on null. After the action the
    // selection is cleared, which closes whatever shows the chosen user.
    val onClick = remember(onUserAction) {
        {
            onUserAction(selectedUser.value!!, UserAction.Ban)
            selectedUser.value = null
        }
    }
    UserActionItem("Yasakla (Ban)", Icons.Default.Block, onClick)
}

@Composable
private fun WhoisItem(
    onUserAction: (String, UserAction) -> Unit,
    selectedUser: MutableState<String?>
) {
    val onClick = remember(onUserAction) {
        {
            // Same pattern as BanItem: selectedUser is read at click time, because the
            // MutableState object is captured rather than its value.
            onUserAction(selectedUser.value!!, UserAction.Whois)
            selectedUser.value = null
        }
    }
    UserActionItem("Bilgi Al (Whois)", Icons.Default.Info, onClick)
}

@Composable
fun UserActionItem(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // A full-width TextButton with a start-aligned row, so each action fills its line and the
    // whole line is tappable.
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF009393)
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = label,
                color = Color(0xFF212121),
                fontSize = 14.sp
            )
        }
    }
}

@Composable
internal fun ClearSelectionButton(selectedUser: MutableState<String?>) {
    // Remembered without keys, so the lambda keeps the first selectedUser state it saw. A
    // different state passed in later would not be cleared by this button.
    val onClick = remember {
        { selectedUser.value = null }
    }
    TextButton(onClick = onClick) { Text("Kapat") }
}
