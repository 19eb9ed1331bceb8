/*
 * Serializable record of one sync operation on an entity, whose status defaults to PENDING and
 * whose retryCount defaults to 0.
 */
package com.ixlatix.android.data.local

import kotlinx.serialization.Serializable

@Serializable
data class SyncOperation(
    val id: String,
    val type: SyncOperationType,
    val entityId: String,
    val payload: String,
    val createdAt: String,
    val status: SyncStatus = SyncStatus.PENDING,
    val retryCount: Int = 0,
)
