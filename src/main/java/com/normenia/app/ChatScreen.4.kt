package com.normenia.app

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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.normenia.app.ui.theme.VibrantAmber

// Replaces the word before the cursor with the nick and places the cursor after it
private fun completeNick(current: TextFieldValue, nick: String): TextFieldValue {
    // The selection start is used as the cursor, so any selected text stays after the inserted
    // nick.
    val cursor = current.selection.start
    val textBeforeCursor = current.text.substring(0, cursor)
    val textAfterCursor = current.text.substring(cursor)
    // lastIndexOf gives -1 when there is no space, so the word starts at 0 and all text before the
    // cursor is replaced. For "hi bo" with the cursor at the end, this gives 3.
    val lastWordStart = textBeforeCursor.lastIndexOf(" ") + 1
    val newTextBefore = current.text.substring(0, lastWordStart) + nick + " "
    // The nick gets a trailing space and the cursor lands after it. For "hi bo" and nick "bob",
    // the result is "hi bob " with the cursor at 7.
    return TextFieldValue(newTextBefore + textAfterCursor, TextRange(newTextBefore.length))
}

@Composable
fun SuggestionChip(text: String, isSelected: Boolean, onClick: () -> Unit) {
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
    // Names match case-insensitively. If no window matches, or the list is empty, the first tab is
    // treated as selected.
    val indexRaw = windows.indexOfFirst { it.name.equals(activeWindow, ignoreCase = true) }
    val selectedIndex = if (indexRaw >= 0) indexRaw else 0

    ScrollableTabRow(
        selectedTabIndex = selectedIndex,
        containerColor = Color.Transparent,
        contentColor = VibrantAmber,
        edgePadding = 0.dp,
        indicator = { tabPositions ->
            if (selectedIndex < tabPositions.size) {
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
            // Windows whose names start with "#", and the Status window, get no close button.
            val isCloseable = !name.startsWith("#") && !name.equals("Status", ignoreCase = true)
            val isSelected = name.equals(activeWindow, ignoreCase = true)

            // Each tab runs its own pulse, even without a mention. Alpha fades from 1 to 0.3 over
            // 500 ms and back, a 1 s cycle.
            val infiniteTransition = rememberInfiniteTransition(label = "pulse")
            val mentionAlpha by infiniteTransition.animateFloat(
                initialValue = 1f, targetValue = 0.3f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 500, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "mentionPulse"
            )

            Tab(
                selected = isSelected, onClick = { onWindowClick(name) },
                modifier = Modifier.padding(0.dp),
                text = {
                    Box(
                        modifier = Modifier
                            .width(IntrinsicSize.Max)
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
                            // The dot and its spacer are added only for mentions, so unmarked
                            // names stay flush left.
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
                                Text("✖", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color.Red, modifier = Modifier.clickable { onCloseClick(name) })
                            }
                        }
                    }
                }
            )
        }
    }
}
