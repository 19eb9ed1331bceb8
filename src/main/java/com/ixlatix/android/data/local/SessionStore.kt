/*
 * Keeps the session's tokens, device id, user id and pseudonym in a Preferences DataStore and
 * exposes them as a flow of SessionSnapshot. Reads go through session: a read IO error becomes an
 * empty snapshot, and blank strings become null. save writes every field at once, so a null field
 * ends up read back as null.
 */
package com.ixlatix.android.data.local

import android.content.Context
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

/**
 * A top-level delegate, so every SessionStore instance shares one DataStore for this file name.
 */
internal val Context.sessionDataStore by preferencesDataStore(name = "sos_noir_session")

class SessionStore(private val context: Context) {
    val session: Flow<SessionSnapshot> = context.sessionDataStore.data
        .catch { exception ->
            if (exception is IOException) {
                // A read IO error gives collectors a snapshot with all fields null instead of
                // failing; other exceptions still propagate.
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences -> mapPreferences(preferences) }

    // Returns the current value and then stops collecting.
    suspend fun snapshot(): SessionSnapshot = session.first()

    suspend fun save(snapshot: SessionSnapshot) {
        // Null is stored as an empty string rather than removing the key, and mapPreferences reads
        // it back as null.
        context.sessionDataStore.edit { prefs ->
            prefs[Keys.accessToken] = snapshot.accessToken ?: ""
            prefs[Keys.refreshToken] = snapshot.refreshToken ?: ""
            prefs[Keys.deviceId] = snapshot.deviceId ?: ""
            prefs[Keys.userId] = snapshot.userId ?: ""
            prefs[Keys.pseudonym] = snapshot.pseudonym ?: ""
        }
    }

    suspend fun clear() {
        // After this, reads give an all-null snapshot, the same result as a read IO error.
        context.sessionDataStore.edit { prefs ->
            prefs.clear()
        }
    }

    // Blank stored values are read back as null.
    private fun mapPreferences(prefs: Preferences): SessionSnapshot {
        return SessionSnapshot(
            accessToken = prefs[Keys.accessToken]?.takeIf { it.isNotBlank() },
            refreshToken = prefs[Keys.refreshToken]?.takeIf { it.isNotBlank() },
            deviceId = prefs[Keys.deviceId]?.takeIf { it.isNotBlank() },
            userId = prefs[Keys.userId]?.takeIf { it.isNotBlank() },
            pseudonym = prefs[Keys.pseudonym]?.takeIf { it.isNotBlank() }
        )
    }

    private object Keys {
        /**
         * These names are the keys as stored, so renaming one leaves existing values unread.
         */
        val accessToken = stringPreferencesKey("access_token")
        val refreshToken = stringPreferencesKey("refresh_token")
        val deviceId = stringPreferencesKey("device_id")
        val userId = stringPreferencesKey("user_id")
        val pseudonym = stringPreferencesKey("pseudonym")
    }
}
