@file:JvmName("ServerEndpointStoreKt")

package com.ixlatix.android.data.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one DataStore for this file name. Renaming it leaves saved settings
 * behind.
 */
internal val Context.serverEndpointDataStore: DataStore<Preferences> by preferencesDataStore(name = "pulse_noir_server_endpoint")
