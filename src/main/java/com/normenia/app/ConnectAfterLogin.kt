/*
 * Saves the new preferences only when remember-me is on, then calls onConnect with them and the
 * password.
 */
package com.normenia.app

import androidx.compose.runtime.MutableState

suspend fun connectAfterLogin(
    preferenceManager: PreferenceManager,
    newPrefs: UserPreferences,
    onConnect: (UserPreferences, String?) -> Unit,
    rememberMe: MutableState<Boolean>,
    password: MutableState<String>
) {
    if (rememberMe.value) {
        preferenceManager.savePreferences(newPrefs)
    }

    // Blank passwords become null.
    onConnect(newPrefs, password.value.ifBlank { null })
}
