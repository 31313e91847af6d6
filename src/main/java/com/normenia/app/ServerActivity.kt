/*
 * Holds the login screen and the connection form that the login and settings screens share.
 * ServerActivity shows LoginForm with the password field enabled. It passes openChat as the
 * callback that starts MainActivity with the entered values as string extras. LoginForm waits for
 * the first stored preferences, then copies each field into its own editable state. On submit it
 * builds a UserPreferences from the current field values and hands it to the caller. It also hands
 * over the remember-me and password states themselves, so the caller reads and updates them
 * directly. FormField is the single-line text field used for every entry.
 */
package com.normenia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The launcher: the login form. Connect goes through connectAfterLogin and opens the chat with the values.
 */
class ServerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferenceManager = PreferenceManager(this)
        setContent {
            val scope = rememberCoroutineScope()
            // The scope comes from rememberCoroutineScope, so the launched login work belongs to
            // this composition. The submit callback only starts a coroutine and returns at once,
            // which keeps the button click from blocking on connectAfterLogin.
            LoginForm(preferenceManager, "Bağlan", withPassword = true) { prefs, rememberMe, password ->
                scope.launch { connectAfterLogin(preferenceManager, prefs, ::openChat, rememberMe, password) }
            }
        }
    }

    /**
     * The extras are the ones MainActivity reads. The nickname is always put, which is what makes
     * MainActivity's hasExtra(EXTRA_NICK) check treat this intent as a login. The port travels as
     * a string and is parsed on the other side; for example "6697" becomes 6697, while "abc" falls
     * back to 6667. A null password is still passed as the extra's value.
     */
    private fun openChat(prefs: UserPreferences, password: String?) {
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_NICK, prefs.nickname)
                .putExtra(MainActivity.EXTRA_SERVER, prefs.server)
                .putExtra(MainActivity.EXTRA_PORT, prefs.port)
                .putExtra(MainActivity.EXTRA_CHANNEL, prefs.channel)
                .putExtra(MainActivity.EXTRA_PASSWORD, password)
        )
    }
}

/**
 * The connection form, filled from the saved preferences; the login screen and the settings share it.
 */
@Composable
fun LoginForm(
    preferenceManager: PreferenceManager,
    buttonText: String,
    withPassword: Boolean,
    onSubmit: (UserPreferences, MutableState<Boolean>, MutableState<String>) -> Unit
) {
    // Until the flow emits its first value, collectAsState yields the initial null and the form
    // returns without drawing anything. This prevents the fields from being seeded with empty
    // values.
    val saved = preferenceManager.userPreferencesFlow.collectAsState(initial = null).value ?: return
    // Each field is keyed on saved. When the stored preferences emit a new value, the field is
    // reset to it, and any edits made so far are discarded.
    val nickname = remember(saved) { mutableStateOf(saved.nickname) }
    val server = remember(saved) { mutableStateOf(saved.server) }
    val port = remember(saved) { mutableStateOf(saved.port) }
    val channel = remember(saved) { mutableStateOf(saved.channel) }
    val rememberMe = remember(saved) { mutableStateOf(saved.rememberMe) }
    // Unlike the other fields, the password is not keyed on saved and is never read from storage.
    // It always starts empty and survives new preference emissions.
    val password = remember { mutableStateOf("") }

    // The column scrolls vertically, so on a short screen or with the keyboard open, lower items
    // such as the button may need scrolling into view.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("NormeNiaIrc", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        FormField("Rumuz", nickname)
        FormField("Sunucu", server)
        // KeyboardType.Number only changes the soft keyboard. The value is still a free string and
        // is not checked here.
        FormField("Port", port, KeyboardType.Number)
        FormField("Kanal", channel)
        // When withPassword is false the field is not shown, so the password state handed to
        // onSubmit stays an empty string.
        if (withPassword) FormField("Şifre", password, KeyboardType.Password)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = rememberMe.value, onCheckedChange = { rememberMe.value = it })
            Text("Beni hatırla")
        }
        // The password is not part of UserPreferences. It reaches the caller only through the
        // password state passed alongside.
        Button(
            onClick = {
                val prefs = UserPreferences(nickname.value, server.value, port.value, channel.value, rememberMe.value)
                onSubmit(prefs, rememberMe, password)
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(buttonText) }
    }
}

/**
 * Choosing KeyboardType.Password also masks the text with PasswordVisualTransformation. All other
 * types show the text as typed.
 */
@Composable
private fun FormField(label: String, state: MutableState<String>, keyboardType: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}
