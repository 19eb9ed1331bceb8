package com.ixlatix.android.data.crypto

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate, so only one DataStore instance opens this file.
 */
internal val Context.cryptoDataStore by preferencesDataStore(name = "pulse_noir_crypto")
