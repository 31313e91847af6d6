package com.normenia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.normenia.app.ui.theme.CoralRed
import com.normenia.app.ui.theme.HighContrastWhite
import com.normenia.app.ui.theme.MintGreen
import com.normenia.app.ui.theme.VibrantAmber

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
    Row(
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // sol ok
        if (index > 0 && isSelected) {
            // Shown only on the selected tab and never on the first, so onReorder always gets a
            // target index of 0 or more.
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
            // Branch order sets precedence: selected beats mention, mention beats unread, unread
            // beats query, so a selected tab never shows its mention or unread colour.
            isSelected -> Color(0xFF00FFFF)
            // Reading mentionAlpha.value here recomposes this tab each time the alpha changes, so
            // the mention colour follows that animated value.
            windowState.hasMention -> Color(0xFFFF00FF).copy(
                alpha = mentionAlpha.value
            )
            windowState.hasUnread -> Color(0xFFFFD700)
            isQuery -> Color(0xFFBB86FC)
            else -> HighContrastWhite
        }

        Text(
            text = window,
            color = baseColor,
            fontSize = 13.sp,
            fontWeight = if (isSelected || windowState.hasUnread || windowState.hasMention) {
                FontWeight.Bold
            } else {
                FontWeight.Normal
            },
            modifier = Modifier.padding(horizontal = 4.dp)
        )

        // sağ ok
        if (index < windows.size - 1 && isSelected) {
            // Hidden on the last tab, so the target index stays below windows.size; a single tab
            // shows neither arrow.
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
            // The "Status" window can never be closed from here; the match ignores case, so
            // "status" or "STATUS" also loses its close icon.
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
        // The when must cover every ConnectionStatus, so a new status fails to compile until it
        // gets a label and colour.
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
