package com.normenia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatIndentIncrease
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ChatMessageItem(msg: ChatMessage) {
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
            
            // A null sender drops the "name: " prefix, leaving only the timestamp before the body.
            if (msg.sender != null) {
                Text(
                    text = "${msg.sender}: ",
                    color = if (msg.type == MessageType.Private) Color(0xFF009393) else Color(0xFF00007F), // Teal for PM
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Message Body
        val bodyColor = when (msg.type) {
            // Any message type not listed falls through to the near-black default.
            MessageType.Join -> Color(0xFF009300) // Green
            MessageType.Part -> Color(0xFF7F0000) // Maroon
            MessageType.System -> Color(0xFF00007F) // Navy
            MessageType.Action -> Color(0xFF9C009C) // Purple
            MessageType.Notice -> Color(0xFF00007F) // Navy
            else -> Color(0xFF212121)
        }

        // weight(1f) gives the body the width left after the prefix, so long messages wrap within
        // it.
        Text(
            text = MircColorParser.parseMircText(msg.message),
            modifier = Modifier
                .weight(1f)
                .padding(0.dp),
            color = bodyColor,
            fontSize = 14.sp
        )
    }
}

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
            // Remembered so the same requester stays attached to the field across recompositions;
            // a new one each pass would never be attached when requestFocus runs.
            val focusRequester = remember { androidx.compose.ui.focus.FocusRequester() }
            // Whether the text field should keep the keyboard open
            val keepFocused = remember { mutableStateOf(false) }

            BasicTextField(
                value = text,
                onValueChange = { newVal ->
                    onTextChange(newVal)
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onKeyEvent { event ->
                        // Intercept Tab key for autocompletion
                        if (event.key == Key.Tab && event.type == KeyEventType.KeyDown) {
                            onTabPressed()
                            // Returning true consumes Tab, so the field neither inserts it nor
                            // moves focus. Resetting keepFocused here keeps the keyboard button's
                            // state in line with the focus cleared on the next line.
                            keepFocused.value = false // Decouple focus for autocompletion
                            focusManager.clearFocus()  // Dismiss keyboard
                            return@onKeyEvent true
                        }
                        false
                    }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                textStyle = androidx.compose.ui.text.TextStyle(
                    color = Color.White,
                    fontSize = 16.sp
                ),
                cursorBrush = androidx.compose.ui.graphics.SolidColor(Color.White),
                maxLines = 3,
                decorationBox = { innerTextField ->
                    if (text.text.isEmpty()) {
                        // Placeholder is drawn before the inner field so the cursor renders over
                        // it. It shows only while the text is empty.
                        Text("Type a message...", color = Color.Gray)
                    }
                    innerTextField()
                }
            )
            
            // Keyboard button to show/hide keyboard
            IconButton(
                onClick = {
                    if (keepFocused.value) {
                        // Clearing focus is what closes the soft keyboard; the flag flips first so
                        // the icon updates with it.
                        keepFocused.value = false
                        focusManager.clearFocus()
                    } else {
                        // Set before requesting focus, so the flag stays true even if requestFocus
                        // throws and is ignored.
                        keepFocused.value = true
                        try {
                            focusRequester.requestFocus()
                        } catch (e: Exception) {
                            // FocusRequester might not be attached yet
                        }
                    }
                },
                modifier = Modifier.size(40.dp)
            ) {
                // The icon follows keepFocused, not the field's real focus.
                Icon(
                    imageVector = if (keepFocused.value) Icons.Default.Keyboard else Icons.Default.KeyboardHide,
                    contentDescription = if (keepFocused.value) "Hide Keyboard" else "Show Keyboard",
                    tint = Color.Gray
                )
            }
            
            // After sending, focus is requested again only when the user chose to keep the
            // keyboard open, so it stays up for the next message.
            IconButton(
                onClick = {
                    onSend()
                    if (keepFocused.value) {
                        try {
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
