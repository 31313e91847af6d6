package com.normenia.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.normenia.app.ui.theme.VibrantAmber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Composes connect icon. */
@Composable
private fun ConnectButtonIcon(status: State<ConnectionStatus>, buttonColor: State<Color>) {
    val isConnected = status.value == ConnectionStatus.Connected
    Icon(
        imageVector = if (isConnected) Icons.Default.PowerSettingsNew else Icons.Default.Link,
        contentDescription = if (isConnected) "Çık" else "Bağlan",
        tint = Color(buttonColor.value.value)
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
    // No item key is given, so item state follows list position rather than message identity.
    lazyColumn.items(currentMessages) { message ->
        MessageItem(message)
    }
}

/** Composes scroll to bottom button. */
@Composable
private fun AnimatedVisibilityScope.ScrollToBottomButton(
    scope: CoroutineScope,
    currentMessages: SnapshotStateList<ChatMessage>,
    scrollState: LazyListState
) {
    val vibrantAmber = VibrantAmber
    FloatingActionButton(
        onClick = remember(scope, currentMessages, scrollState) {
            { scope.launch { scrollToLatestMessage(currentMessages, scrollState) } }
        },
        modifier = Modifier.size(48.dp),
        shape = CircleShape,
        containerColor = vibrantAmber,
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
        // The query window is ensured before it is activated, and the user list is then closed.
        UserAction.Query -> {
            ircClient.ensureWindow(user)
            ircClient.setActiveWindow(user)
            showUserList.value = false
        }
        // The active window's name is both the message target and the channel argument, so these
        // mode and kick commands act on whichever window is active.
        UserAction.Op -> ircClient.sendMessage(activeWindow.value, "/mode ${activeWindow.value} +o $user")
        UserAction.DeOp -> ircClient.sendMessage(activeWindow.value, "/mode ${activeWindow.value} -o $user")
        UserAction.Voice -> ircClient.sendMessage(activeWindow.value, "/mode ${activeWindow.value} +v $user")
        UserAction.DeVoice -> ircClient.sendMessage(activeWindow.value, "/mode ${activeWindow.value} -v $user")
        UserAction.Kick -> ircClient.sendMessage(activeWindow.value, "/kick ${activeWindow.value} $user")
        // The bare nick is sent as the ban mask.
        UserAction.Ban -> ircClient.sendMessage(activeWindow.value, "/mode ${activeWindow.value} +b $user")
        // WHOIS takes no channel argument, but it is still routed through the active window.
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
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF8F9FA))
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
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
    inputText.value = value
}

/** Sends input. */
private fun sendInput(
    ircClient: IrcClient,
    inputText: MutableState<TextFieldValue>,
    activeWindow: State<String>
) {
    // Blank or whitespace-only input is neither sent nor cleared. Other text is sent untrimmed.
    if (inputText.value.text.isNotBlank()) {
        ircClient.sendMessage(activeWindow.value, inputText.value.text)
        // The field is cleared only after a send.
        inputText.value = TextFieldValue("")
    }
}
