/*
 * Serializable states of a sync operation; a new SyncOperation defaults to PENDING.
 */
package com.ixlatix.android.data.local

import kotlinx.serialization.Serializable

@Serializable
enum class SyncStatus {
    PENDING,
    SYNCING,
    SYNCED,
    FAILED,
    CONFLICTED,
}
