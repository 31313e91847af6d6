package com.normenia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The user list side panel: lists the non-blank users, sorts them, and opens a dialog
// with the actions for the selected user.
@Composable
fun UserListSidePanel(
    users: List<String>,
    onUserAction: (String, UserAction) -> Unit
) {
    // Null means no dialog; remember keeps the selection across recompositions.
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
        // Uses the same blank filter as the list, so the count matches the rows shown; duplicate
        // names count once per entry.
        Text(
            text = "Kullanıcılar (${users.filter { it.isNotBlank() }.size})",
            color = Color.DarkGray,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Blank names are dropped, then names sort ignoring case, with the exact string as a
            // tiebreak so names differing only in case keep a fixed order: "bob", "ali", "Ali"
            // becomes "Ali", "ali", "bob".
            val sortedUsers = users.filter { it.isNotBlank() }.sortedWith(compareBy<String> { it.lowercase() }.thenBy { it })
            items(sortedUsers) { user ->
                Text(
                    text = user,
                    modifier = Modifier.clickable {
                        selectedUser.value = user
                    }
                )
            }
        }
    }

    // The dialog exists only while a name is selected, which is what makes the title's non-null
    // assertion hold; dismissing resets the selection to null and closes it.
    if (selectedUser.value != null) {
        AlertDialog(
            onDismissRequest = { selectedUser.value = null },
            confirmButton = {
            },
            dismissButton = {
                userListSidePanelLambda112(selectedUser)
            },
            title = {
                Text(text = selectedUser.value!!, color = Color(0xFF00007F))
            },
            text = {
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
                    userListSidePanelLambda140Lambda139Lambda138(onUserAction, selectedUser, this)
                }
            },
            containerColor = Color.White,
            textContentColor = Color(0xFF212121))
    }
}

/**
 * Passing null closes the dialog.
 */
fun userListSidePanelLambda98(selectedUser: MutableState<String?>, u: String?) {
    selectedUser.value = u
}
