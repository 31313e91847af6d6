package com.normenia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This part of ChatScreen.kt holds the user-action buttons and the helper
// composables of the user list side panel.
@Composable
private fun BanItem(
    onUserAction: (String, UserAction) -> Unit,
    selectedUser: MutableState<String?>
) {
    // The click lambda is cached and rebuilt only when onUserAction changes, so recompositions
    // pass TextButton the same instance.
    val onClick = remember(onUserAction) {
        {
            // selectedUser must hold a name at click time, or !! throws. The action runs before
            // the selection is cleared, because clearing first would make this read null.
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
    // Same pattern as BanItem: cached on onUserAction, and the action runs before the selection is
    // cleared.
    val onClick = remember(onUserAction) {
        {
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
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label Text beside the icon names the action, so the icon has no content
            // description.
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
private fun ClearSelectionButton(selectedUser: MutableState<String?>) {
    // With no key, one lambda lasts as long as this composable stays in the composition.
    val onClick = remember {
        { selectedUser.value = null }
    }
    TextButton(onClick = onClick) { Text("Kapat") }
}
