/*
 * Stores one AppOfflineSnapshot as a JSON string under a single preferences key. state turns each
 * stored preferences value into a snapshot, snapshot() reads the current one, save overwrites it,
 * and update reads and rewrites it inside one edit. All of them share the one DataStore declared
 * at file level.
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
import kotlinx.serialization.json.Json

/**
 * A top-level delegate yields one DataStore per process for this file name, as DataStore requires.
 */
private val Context.offlineAppDataStore by preferencesDataStore(name = "sos_noir_offline_app")

class AppOfflineStore(
    private val context: Context,
) {
    // Unknown JSON fields are skipped on decode, and null fields are left out on encode.
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private object Keys {
        val snapshot = stringPreferencesKey("offline_app_snapshot")
    }

    // An IOException while reading becomes empty preferences, so collectors get a default
    // snapshot. Other errors still propagate.
    val state: Flow<AppOfflineSnapshot> = context.offlineAppDataStore.data
        .catch { error ->
            if (error is IOException) emit(emptyPreferences()) else throw error
        }
        .map(::mapPreferences)

    suspend fun snapshot(): AppOfflineSnapshot = state.first()

    suspend fun save(snapshot: AppOfflineSnapshot) {
        context.offlineAppDataStore.edit { prefs ->
            prefs[Keys.snapshot] = json.encodeToString(AppOfflineSnapshot.serializer(), snapshot)
        }
    }

    suspend fun update(transform: (AppOfflineSnapshot) -> AppOfflineSnapshot): AppOfflineSnapshot {
        // Read, transform and save run in one DataStore edit, so concurrent updates never drop
        // each other's changes.
        var next = AppOfflineSnapshot()
        // next is assigned inside the edit block and is returned only after the write completes.
        context.offlineAppDataStore.edit { prefs ->
            next = transform(mapPreferences(prefs))
            prefs[Keys.snapshot] = json.encodeToString(AppOfflineSnapshot.serializer(), next)
        }
        return next
    }

    // Falls back to an empty snapshot when nothing is stored or the stored JSON can't be decoded.
    private fun mapPreferences(prefs: Preferences): AppOfflineSnapshot {
        val raw = prefs[Keys.snapshot] ?: return AppOfflineSnapshot()
        return runCatching { json.decodeFromString(AppOfflineSnapshot.serializer(), raw) }
            .getOrDefault(AppOfflineSnapshot())
    }
}
