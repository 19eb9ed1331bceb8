@file:JvmName("SessionStoreKt")

package com.ixlatix.android.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Changing this name would leave previously saved sessions unread.
 */
internal val Context.sessionDataStore by preferencesDataStore(name = "sos_noir_session")
