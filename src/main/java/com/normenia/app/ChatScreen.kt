package com.normenia.app

import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.normenia.app.ui.theme.ActiveGold
import com.normenia.app.ui.theme.highContrastWhite
import kotlinx.coroutines.launch

@Composable
fun ChatScreen(ircClient: IrcClient, radioPlayer: RadioPlayer) {
    val windows = ircClient.windows.collectAsState()
    val activeWindow = ircClient.activeWindow.collectAsState()
    val status = ircClient.status.collectAsState()
    val usersMap = ircClient.users.collectAsState()
    val isPlaying by radioPlayer.isPlaying().collectAsState()

    // Messages of the active window, remembered per window
    val currentWindow = activeWindow.value
    // Recomputed only when the active window changes. The same list object is read for scrolling
    // and rendering.
    val currentMessages = remember(currentWindow) { ircClient.getMessagesForWindow(currentWindow) }
    val currentUsers = usersMap.value[currentWindow] ?: emptySet()

    val inputText = remember { mutableStateOf(TextFieldValue("")) }
    val showUserList = remember { mutableStateOf(false) }

    // Suggestion logic
    val currentText = inputText.value.text
    // Keyed on the text and the user set only, so moving the cursor without editing keeps the
    // previous list.
    val suggestions = remember(currentText, currentUsers) {
        val cursorPos = inputText.value.selection.start
        val textBeforeCursor = inputText.value.text.substring(0, cursorPos)
        // The word being completed is whatever follows the last space before the cursor. "hello
        // jo" gives "jo", and at least 2 characters are needed before nicks are offered.
        val lastWord = textBeforeCursor.split(" ").lastOrNull() ?: ""
        if (lastWord.length >= 2) {
            // Mode prefixes are stripped so "@alice" matches "al" and is inserted as a bare nick.
            currentUsers.map { it.trimStart('~', '&', '@', '%', '+') }
                .filter { it.startsWith(lastWord, ignoreCase = true) }
                .sortedBy { it.lowercase() }
        } else emptyList()
    }
    
    // -1 means no suggestion is highlighted.
    val selectedSuggestionIndex = remember { mutableStateOf(-1) }
    
    // Reset selection when suggestions change
    LaunchedEffect(suggestions) {
        selectedSuggestionIndex.value = -1
    }

    // Auto-scroll logic
    val scrollState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Track whether user is at bottom
    val isAtBottom = remember { derivedStateOf {
        val lastVisibleItem = scrollState.layoutInfo.visibleItemsInfo.lastOrNull()
        val totalItems = scrollState.layoutInfo.totalItemsCount
        // An empty or not-yet-laid-out list counts as being at the bottom, so the first messages
        // still trigger the auto-scroll.
        if (lastVisibleItem == null || totalItems == 0) true
        else lastVisibleItem.index >= totalItems - 1
    }}

    // Auto-scroll to bottom when new messages arrive and the list is already at the bottom
    LaunchedEffect(currentMessages.size) {
        // New messages scroll the view only when the list was at the bottom, so reading older
        // history is not interrupted.
        if (currentMessages.isNotEmpty() && isAtBottom.value) {
            val itemIndex = currentMessages.size - 1
            if (itemIndex >= 0) {
                scrollState.animateScrollToItem(itemIndex)
            }
        }
    }

    // Jump to bottom when switching windows
    LaunchedEffect(currentWindow) {
        if (currentMessages.isNotEmpty()) {
            val itemIndex = currentMessages.size - 1
            if (itemIndex >= 0) {
                scrollState.scrollToItem(itemIndex)
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ✅ Top Bar on a vertical gradient
        val glassGradient = Brush.verticalGradient(
            colors = listOf(
                Color(0xFF120524),
                Color(0xFF0A1128)
            )
        )
        Column(
            modifier = Modifier.background(glassGradient),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TopAppBar(
                title = {
                    Text(
                        text = status.value,
                        color = Color.White,
                        fontSize = 20.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                actions = {
                    // ── Play / Pause radio toggle ──
                    IconButton(
                        onClick = {
                            scope.launch {
                                // isPlaying is the value from the last composition. Playback is
                                // announced only when play reports success, while pausing is
                                // always announced.
                                if (isPlaying) {
                                    radioPlayer.pause()
                                    ircClient.announceRadioStatus(false)
                                } else {
                                    val success = radioPlayer.play(ircClient)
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
                                // Stop always announces the radio as off, even if it was not
                                // playing.
                                radioPlayer.stop()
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
                        context.stopService(Intent(context, NormeNiaService::class.java))
                        ircClient.disconnect()
                        // Return to ServerActivity
                        val intent = Intent(context, ServerActivity::class.java).apply {
                            // NEW_TASK lets a non-Activity context start the activity. CLEAR_TOP
                            // reuses an existing ServerActivity and removes the activities above
                            // it.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                        context.startActivity(intent)
                    }) {
                        Icon(Icons.Default.ExitToApp, "Exit", tint = Color.White)
                    }
                },
                // ✅ Transparent top bar so the gradient shows
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = highContrastWhite
                )
            )

            // ✅ Window Tabs
            WindowTabBar(
                windows = windows.value,
                active = currentWindow,
                onSelect = { selectWindow(ircClient, it) },
                onClose = { closeWindow(ircClient, it) },
                onMove = { from, to -> moveWindow(ircClient, from, to) }
            )
        }

        // ✅ Middle Area: Messages + Optional Users List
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
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = scrollState
                ) {
                    messageListContent(currentMessages, this)
                }

                // ✅ Scroll-to-Bottom button
                val showScrollButton = !isAtBottom.value && currentMessages.isNotEmpty()
                AnimatedVisibility(
                    visible = showScrollButton,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
                ) {
                    scrollToBottomButton(scope, currentMessages, scrollState, this)
                }
            }

            // Optional Users Side Panel — only in channel windows
            val isChannel = currentWindow.startsWith("#") || currentWindow.startsWith("&")
            if (showUserList.value && isChannel) {
                UserListSidePanel(
                    users = currentUsers.toList(),
                    onAction = { target, action ->
                        userAction(ircClient, showUserList, activeWindow, target, action)
                    }
                )
            }
        }

        // ✅ Bottom: Suggestions (AnimatedVisibility) + Chat Input Bar
        Column {
            // ✅ Suggestion List
            // Hidden once the text ends with a space
            val showSuggestions = suggestions.isNotEmpty() && !inputText.value.text.endsWith(" ")
            AnimatedVisibility(
                visible = showSuggestions
            ) {
                suggestionList(suggestions, selectedSuggestionIndex, inputText, this)
            }

            // ✅ Chat Input Bar
            ChatInputBar(
                value = inputText.value,
                onValueChange = { inputText.value = it },
                onSend = { onSendClick(ircClient, inputText, activeWindow) },
                onSuggestionDismiss = {
                    if (suggestions.isNotEmpty() && selectedSuggestionIndex.value in suggestions.indices) {
                        onSuggestionDismiss(suggestions, selectedSuggestionIndex, inputText)
                    }
                }
            )
        }
    }
}

// ─── Helper functions used by ChatScreen ───

private fun onSendClick(ircClient: IrcClient, inputText: MutableState<TextFieldValue>, activeWindow: State<String>) {
    val textToSend = inputText.value.text
    // Blank input is ignored and left in the field.
    if (textToSend.isNotBlank()) {
        val activeTarget = activeWindow.value
        ircClient.sendRawCommand(textToSend, activeTarget)
        // The field is cleared only after the command has been handed to the client.
        inputText.value = TextFieldValue("")
    }
}

private fun onSuggestionDismiss(suggestions: List<String>, selectedSuggestionIndex: MutableState<Int>, inputText: MutableState<TextFieldValue>) {
    // The index must be within suggestions. The only caller checks this before calling.
    val winner = suggestions[selectedSuggestionIndex.value]
    val text = inputText.value
    val cursorPos = text.selection.start
    val textBeforeCursor = text.text.substring(0, cursorPos)
    val words = textBeforeCursor.split(" ")
    val lastWord = words.last()
    // Only the partial word before the cursor is replaced. Text after the cursor is kept, and the
    // added space separates the nick from it.
    val newText = textBeforeCursor.substring(0, textBeforeCursor.length - lastWord.length) + winner + " " +
            text.text.substring(cursorPos)
    // Puts the cursor just after the inserted nick and its space by keeping the old tail length.
    // With "hi al x" and the cursor at 5, "alice" gives "hi alice  x" (11 chars), and the cursor
    // goes to 11 - 2 = 9.
    inputText.value = TextFieldValue(newText, androidx.compose.ui.text.TextRange(newText.length - (text.text.length - cursorPos)))
    selectedSuggestionIndex.value = -1
}
