/*
 * Stores a server base URL and API key in a Preferences DataStore and exposes them as a flow of
 * ServerEndpointSettings with defaults filled in. state maps the raw preferences, snapshot takes
 * its first value, and save writes both keys back.
 */
package com.ixlatix.android.data.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal val Context.serverEndpointDataStore: DataStore<Preferences> by preferencesDataStore(name = "pulse_noir_server_endpoint")

class ServerEndpointStore(private val context: Context) {
    val state: Flow<ServerEndpointSettings> = context.serverEndpointDataStore.data
        .catch { error ->
            if (error is IOException) {
                // An IOException while reading yields empty preferences, so collectors get the
                // default settings instead of an error; any other exception still propagates.
                emit(emptyPreferences())
            } else {
                throw error
            }
        }
        .map(::mapPreferences)

    suspend fun snapshot(): ServerEndpointSettings = state.first()

    suspend fun save(settings: ServerEndpointSettings) {
        context.serverEndpointDataStore.edit { preferences ->
            preferences[Keys.baseUrl] = settings.baseUrl.orEmpty()
            preferences[Keys.apiKey] = settings.apiKey.orEmpty()
        }
    }

    private fun mapPreferences(prefs: Preferences): ServerEndpointSettings {
        val baseUrl = prefs[Keys.baseUrl].orEmpty().ifBlank { "https://api.backend.example/" }
        // A missing or blank key becomes null, not an empty string.
        val apiKey = prefs[Keys.apiKey].orEmpty().ifBlank { null }
        return ServerEndpointSettings(baseUrl = baseUrl, apiKey = apiKey)
    }

    private object Keys {
        val baseUrl = stringPreferencesKey("base_url")
        val apiKey = stringPreferencesKey("api_key")
    }
}
