@file:JvmName("PulseNotificationPreferencesStoreKt")

package com.ixlatix.android.data.notifications

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one DataStore per process for this file name.
 */
internal val Context.pulseNotificationDataStore by preferencesDataStore(
    name = "pulse_noir_notifications",
)
