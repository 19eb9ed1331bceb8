/*
 * Keeps notification preferences as one JSON string in a Preferences DataStore and exposes them as
 * a flow. Every read goes through mapPreferences, which turns a missing or undecodable value into
 * defaults. Every write goes through update, which decodes, transforms and re-encodes the snapshot
 * inside one edit. setCategoryEnabled and markDelivered are update calls that each change a single
 * field.
 */
package com.ixlatix.android.data.notifications

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import java.io.IOException

/**
 * Declared at top level so the process holds one DataStore for this file name; DataStore fails at
 * runtime if two active instances share a file.
 */
internal val Context.pulseNotificationDataStore by preferencesDataStore(
    name = "pulse_noir_notifications",
)

class PulseNotificationPreferencesStore(
    private val context: Context,
) {
    // With ignoreUnknownKeys, a snapshot carrying extra fields still decodes instead of falling
    // back to defaults.
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    val state: Flow<PulseNotificationPreferences> = context.pulseNotificationDataStore.data
        .catch { error ->
            // An unreadable store falls back to defaults; other errors propagate.
            if (error is IOException) {
                emit(emptyPreferences())
            } else {
                throw error
            }
        }
        .map { preferences ->
            mapPreferences(preferences)
        }

    // Returns the current stored value, or defaults when the read fails with an IOException.
    suspend fun snapshot(): PulseNotificationPreferences = state.first()

    suspend fun update(
        transform: (PulseNotificationPreferences) -> PulseNotificationPreferences,
    ): PulseNotificationPreferences {
        // The result replaces the whole stored snapshot, so fields the transform leaves alone are
        // rewritten exactly as read. Read and write run in one edit, so concurrent updates keep
        // each other's changes.
        var updated = PulseNotificationPreferences()
        context.pulseNotificationDataStore.edit { preferences ->
            updated = transform(mapPreferences(preferences))
            preferences[Keys.snapshot] = json.encodeToString(PulseNotificationPreferences.serializer(), updated)
        }
        return updated
    }

    suspend fun setCategoryEnabled(
        category: PulseNotificationCategory,
        enabled: Boolean,
    ) {
        // The when is the lambda's result, so it must cover every category.
        update { current ->
            when (category) {
                PulseNotificationCategory.SAFETY -> current.copy(safetyEnabled = enabled)
                PulseNotificationCategory.JOURNEY -> current.copy(journeyEnabled = enabled)
                PulseNotificationCategory.CHAT -> current.copy(chatEnabled = enabled)
                PulseNotificationCategory.FRIENDS_CIRCLE -> current.copy(friendsCircleEnabled = enabled)
                PulseNotificationCategory.VENUE -> current.copy(venueEnabled = enabled)
                PulseNotificationCategory.SYNC -> current.copy(syncEnabled = enabled)
            }
        }
    }

    suspend fun markDelivered(
        key: String,
    ) {
        // distinct keeps the first occurrence, so a repeated key keeps its old position. With 400
        // keys stored, a new key makes 401 and the oldest is dropped.
        update { current ->
            current.copy(
                deliveredKeys = (current.deliveredKeys + key)
                    .distinct()
                    .takeLast(400),
            )
        }
    }

    private fun mapPreferences(prefs: Preferences): PulseNotificationPreferences {
        val snapshot = prefs[Keys.snapshot]
            ?: return PulseNotificationPreferences()

        // An undecodable string yields defaults, so the next update overwrites it with those
        // defaults plus the change.
        return runCatching {
            json.decodeFromString(PulseNotificationPreferences.serializer(), snapshot)
        }.getOrDefault(PulseNotificationPreferences())
    }

    private object Keys {
        val snapshot = stringPreferencesKey("pulse_notification_snapshot")
    }
}
