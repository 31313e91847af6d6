/*
 * Shows the shared login form without a password field and saves the entered values; the activity
 * closes once the save call returns.
 */
package com.normenia.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the saved connection preferences in the login form and saves them.
 */
class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferenceManager = PreferenceManager(this)
        setContent {
            val scope = rememberCoroutineScope()
            // The remember-me and password states are ignored here, because only the
            // UserPreferences built by the form is saved.
            LoginForm(preferenceManager, "Kaydet", withPassword = false) { prefs, _, _ ->
                scope.launch {
                    preferenceManager.savePreferences(prefs)
                    // finish runs after savePreferences inside the same coroutine, so the screen
                    // closes only once the save call has completed.
                    finish()
                }
            }
        }
    }

    companion object {
        /**
         * Starts the settings screen from any Context with a plain explicit intent and no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }
}
