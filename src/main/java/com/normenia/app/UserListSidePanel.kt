/*
 * Builds two Compose pieces for a chat screen: a private input row with a text field and a send
 * button, and a side panel that lists users and opens a dialog of actions for the one that was
 * tapped. In the panel, a single MutableState<String?> holds the selected name. A list click sets
 * it, and any non-null value shows the dialog. The same state object goes to the dialog's dismiss
 * button and to userActionItems. Each action sends the name and an action to onUserAction, then
 * sets the state back to null, which closes the dialog on the next recomposition.
 */
package com.normenia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.normenia.app.ui.theme.DeepPurple
import com.normenia.app.ui.theme.VibrantAmber

/**
 * Text state belongs to the caller through text and onTextChange. The keyboard's Send action and
 * the button both call onSend, so sending is handled in one place.
 */
@Composable
private fun chatInputBarContent(
    text: TextFieldValue,
    onTextChange: (TextFieldValue) -> Unit,
    onSend: () -> Unit,
    onTabPressed: () -> Unit
) {
    // navigationBarsPadding and imePadding keep the row above the system navigation bar and the
    // on-screen keyboard.
    Row(
        modifier = Modifier
            .padding(8.dp)
            .navigationBarsPadding()
            .imePadding(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Intercepts Tab before the text field handles it
        val tabKeyHandler = remember(onTabPressed) {
            { event: KeyEvent ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Tab) {
                    // Because of remember(onTabPressed), the handler is rebuilt only when a
                    // different callback instance is passed in. Only a Tab key-down runs the
                    // callback; the key-up and every other key return false and go on to the
                    // field.
                    onTabPressed()
                    // Returning true from onPreviewKeyEvent consumes the event before the text
                    // field gets it, so the field never handles that Tab press itself.
                    true
                } else {
                    false
                }
            }
        }
        // weight(1f) gives the field all the row width left after the 8dp spacer and the icon
        // button. singleLine keeps Enter from adding a new line, so the IME Send action is used
        // instead.
        TextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.weight(1f).onPreviewKeyEvent(tabKeyHandler),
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

// The user list side panel: lists the non-blank users, sorts them, and opens a dialog
// with the actions for the selected user.
@Composable
fun UserListSidePanel(
    users: List<String>,
    onUserAction: (String, UserAction) -> Unit
) {
    // The selected user's name, where null means no dialog. It is read and written by the list
    // clicks, the dialog's dismiss handler and every action item.
    val selectedUser = remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .width(180.dp)
            .fillMaxHeight()
            .background(Color.White)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFF231F42)
        ) {
        }
        // The count uses the same isNotBlank filter as the list, so the header matches the number
        // of rows. For example, ["ali", " ", "Veli"] gives 2.
        Text(
            text = "Kullanıcılar (${users.filter { it.isNotBlank() }.size})",
            color = Color.DarkGray,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Names are sorted by their lowercase form, with the original string as a tie-break so
            // names that differ only in case still get a fixed order. For ["bob", "alice",
            // "Alice"], the keys are bob, alice, alice, and the tie sorts "Alice" before "alice"
            // by code point, giving Alice, alice, bob. Exact duplicates are kept.
            val sortedUsers = users.filter { it.isNotBlank() }.sortedWith(compareBy<String> { it.lowercase() }.thenBy { it })
            items(sortedUsers) { user ->
                Text(
                    text = user,
                    modifier = Modifier.clickable {
                        // Writing the state triggers recomposition, and the non-null check below
                        // then shows the dialog.
                        selectedUser.value = user
                    }
                )
            }
        }
    }

    if (selectedUser.value != null) {
        // The confirm slot is left empty because the actions are list rows in the text slot.
        // Tapping outside the dialog or pressing back runs onDismissRequest, which clears the
        // selection.
        AlertDialog(
            onDismissRequest = { selectedUser.value = null },
            confirmButton = {
            },
            dismissButton = {
                ClearSelectionButton(selectedUser)
            },
            title = {
                Text(text = selectedUser.value!!, color = Color(0xFF00007F))
            },
            text = {
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
                    // The state object itself is passed, not its value, so each action can clear
                    // the selection and close this dialog.
                    userActionItems(onUserAction, selectedUser)
                }
            },
            containerColor = Color.White,
            textContentColor = Color(0xFF212121))
    }
}

/**
 * Writes the given name into the shared selection; passing null hides the dialog in
 * UserListSidePanel.
 */
fun selectUser(selectedUser: MutableState<String?>, user: String?) {
    selectedUser.value = user
}

// Action entries for the user selected in the side panel; each entry reports
// its action for the selected user and then clears the selection.
internal fun LazyListScope.userActionItems(
    onUserAction: (String, UserAction) -> Unit,
    selectedUserState: MutableState<String?>
) {
    // The delegated var reads and writes selectedUserState.value, so each click lambda sees the
    // selection as it is at click time, and setting it to null updates the shared state.
    var selectedUser by selectedUserState
    item {
        UserActionItem("Özel Mesaj Gönder", Icons.Default.Chat, { 
            // The callback gets the name before the state is cleared; if the order were reversed,
            // selectedUser!! would throw on null.
            onUserAction(selectedUser!!, UserAction.Query)
            selectedUser = null
        })
    }
    item {
        UserActionItem("Op Ver (+o)", Icons.Default.Shield, { 
            onUserAction(selectedUser!!, UserAction.Op)
            selectedUser = null
        })
    }
    item {
        UserActionItem("Op Al (-o)", Icons.Default.Shield, { 
            onUserAction(selectedUser!!, UserAction.DeOp)
            selectedUser = null
        })
    }
    item {
        UserActionItem("Voice Ver (+v)", Icons.Default.Mic, { 
            onUserAction(selectedUser!!, UserAction.Voice)
            selectedUser = null
        })
    }
    item {
        UserActionItem("Voice Al (-v)", Icons.Default.MicOff, { 
            onUserAction(selectedUser!!, UserAction.DeVoice)
            selectedUser = null
        })
    }
    item { 
        UserActionItem("At (Kick)", Icons.Default.Gavel, { 
            onUserAction(selectedUser!!, UserAction.Kick)
            selectedUser = null
        }) 
    }
    item { 
        UserActionItem("Sustur (Ban ~mask)", Icons.Default.Block, { 
            // The Ban action receives the name with a "~" prefix rather than the plain name, so
            // "bob" is sent as "~bob".
            onUserAction("~${selectedUser!!}", UserAction.Ban)
            selectedUser = null
        }) 
    }
    item { 
        UserActionItem("Banı Kaldır (-b)", Icons.Default.CheckCircle, { 
            // Unban also uses UserAction.Ban, and only the string differs: "bob" is sent as "-b
            // bob". The handler can tell the two Ban items apart only by that prefix.
            onUserAction("-b ${selectedUser!!}", UserAction.Ban)
            selectedUser = null
        }) 
    }
}
