package com.normenia.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.normenia.app.ui.theme.CoralRed
import com.normenia.app.ui.theme.MintGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
private fun chatTitleContent(status: State<ConnectionStatus>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("NormeNiaIrc", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Reading status.value here redraws the indicator on every status change.
        StatusIndicator(status.value)
    }
}

// An empty list, or a last visible item within the final two, counts as the bottom.
private fun isScrolledToBottom(state: LazyListState): Boolean {
    val visibleItems = state.layoutInfo.visibleItemsInfo

    val lastVisibleItem = visibleItems.lastOrNull()

    // With 10 items, a last visible index of 8 or 9 counts as the bottom, so a partly hidden final
    // row still counts.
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
    // The icon and tint read isPlaying.value, so they update when that state changes, not on the
    // click itself.
    IconButton(onClick = { radioPlayer.toggle() }) {
        Icon(
            imageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = "Radyo",
            tint = if (isPlaying.value) MintGreen else Color.White
        )
    }
    IconButton(onClick = { showUserList.value = !showUserList.value }) {
        chatScreenIconContent()
    }
    // Fades between colours when the status changes: coral while connected, mint in every other
    // state.
    val buttonColor = animateColorAsState(
        targetValue = if (status.value == ConnectionStatus.Connected) CoralRed else MintGreen
    )
    // Runs on Dispatchers.IO so the click handler returns at once and the action never blocks the
    // main thread.
    IconButton(onClick = { scope.launch(Dispatchers.IO) { runChatScreenAction(ircClient, status) } }) {
        connectButtonContent(status, buttonColor)
    }
}
