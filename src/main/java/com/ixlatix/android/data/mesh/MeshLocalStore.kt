package com.ixlatix.android.data.mesh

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

private val Context.meshDataStore by preferencesDataStore(name = "sos_noir_mesh")

class MeshLocalStore(private val context: Context) {
	// Unknown fields are ignored so stored JSON with extra keys still decodes; explicitNulls =
	// false leaves null properties out of the encoded text.
	private val json = Json {
		ignoreUnknownKeys = true
		explicitNulls = false
	}

	// Read failures fall back to empty preferences; other errors propagate.
	val state: Flow<MeshSnapshot> = context.meshDataStore.data
		.catch { error ->
			if (error is IOException) emit(emptyPreferences()) else throw error
		}
		.map(::mapPreferences)

	suspend fun snapshot(): MeshSnapshot = state.first()

	suspend fun save(snapshot: MeshSnapshot) {
		context.meshDataStore.edit { prefs ->
			prefs[Keys.snapshot] = json.encodeToString(MeshSnapshot.serializer(), snapshot)
		}
	}

	// Read, transform and save run in one DataStore edit, so the controller's and the
	// repository's updates never drop each other's changes.
	suspend fun update(transform: (MeshSnapshot) -> MeshSnapshot): MeshSnapshot {
		var next = MeshSnapshot()
		context.meshDataStore.edit { prefs ->
			next = transform(mapPreferences(prefs))
			prefs[Keys.snapshot] = json.encodeToString(MeshSnapshot.serializer(), next)
		}
		return next
	}

	// Missing or undecodable data yields a default snapshot.
	private fun mapPreferences(prefs: Preferences): MeshSnapshot {
		val raw = prefs[Keys.snapshot] ?: return MeshSnapshot()
		// A decode failure returns the default snapshot instead of throwing, and the next save
		// replaces the stored text.
		return runCatching { json.decodeFromString(MeshSnapshot.serializer(), raw) }.getOrDefault(MeshSnapshot())
	}

	private object Keys {
		/**
		 * Renaming this key makes existing saved data unreadable, so state falls back to the
		 * default snapshot.
		 */
		val snapshot = stringPreferencesKey("mesh_snapshot")
	}
}
