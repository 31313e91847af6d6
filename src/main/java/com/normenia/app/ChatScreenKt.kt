package com.normenia.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.normenia.app.ui.theme.DeepPurple
import com.normenia.app.ui.theme.VibrantAmber

@Composable
private fun chatInputBarContent(
    text: TextFieldValue,
    onTextChange: (TextFieldValue) -> Unit,
    onSend: () -> Unit,
    onTabPressed: () -> Unit
) {
    // These insets keep the row above the navigation bar and the on-screen keyboard.
    Row(
        modifier = Modifier
            .padding(8.dp)
            .navigationBarsPadding()
            .imePadding(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Intercepts Tab before the text field handles it
        val tabKeyModifier = remember(onTabPressed) {
            { event: KeyEvent ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Tab) {
                    // Only KeyDown triggers the callback, so one Tab press fires it once.
                    // Returning true consumes the event, so the field neither moves focus nor
                    // inserts a tab.
                    onTabPressed()
                    true
                } else {
                    // Every other key, and the Tab key-up, passes through to the field unchanged.
                    false
                }
            }
        }
        // With singleLine, Enter cannot insert a newline. The soft keyboard shows a Send action
        // instead, which calls onSend.
        TextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.weight(1f).onPreviewKeyEvent(tabKeyModifier),
            placeholder = { Text("Write your message here") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(
                onSend = { onSend() }
            ),
            shape = RoundedCornerShape(24.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color(0xFF212121),
                unfocusedTextColor = Color(0xFF212121),
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                cursorColor = VibrantAmber,
                focusedIndicatorColor = VibrantAmber
            )
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The button and the keyboard Send action call the same onSend, so both ways of sending
        // behave alike.
        IconButton(
            onClick = onSend,
            colors = IconButtonDefaults.iconButtonColors(
                containerColor = DeepPurple
            )
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = "Send Message"
            )
        }
    }
}
