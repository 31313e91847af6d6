/*
 * Persists the connection settings in a Preferences DataStore and exposes them as a flow of
 * UserPreferences. Each read fills any absent key with a fixed default, so the flow emits a
 * complete object even before anything has been saved. savePreferences writes all five keys in one
 * edit.
 */
package com.normenia.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate gives one DataStore for this file name, shared by every PreferenceManager
 * instance.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

class PreferenceManager(private val context: Context) {

    companion object {
        val NICKNAME = stringPreferencesKey("nickname")
        val SERVER = stringPreferencesKey("server")
        val PORT = stringPreferencesKey("port")
        val CHANNEL = stringPreferencesKey("channel")
        val REMEMBER_ME = booleanPreferencesKey("remember_me")
    }

    // This flow re-emits a new object whenever stored data changes. The port is kept as text and
    // is not checked.
    val userPreferencesFlow: Flow<UserPreferences> = context.dataStore.data
        .map { preferences ->
            UserPreferences(
                nickname = preferences[NICKNAME] ?: "NormeNiaUser",
                server = preferences[SERVER] ?: "irc.chatserver.example",
                port = preferences[PORT] ?: "6667",
                channel = preferences[CHANNEL] ?: "#sohbet",
                rememberMe = preferences[REMEMBER_ME] ?: false
            )
        }

    suspend fun savePreferences(prefs: UserPreferences) {
        // edit applies all five writes as one transaction, so readers never see a half-saved set.
        context.dataStore.edit { preferences ->
            preferences[NICKNAME] = prefs.nickname
            preferences[SERVER] = prefs.server
            preferences[PORT] = prefs.port
            preferences[CHANNEL] = prefs.channel
            preferences[REMEMBER_ME] = prefs.rememberMe
        }
    }
}
