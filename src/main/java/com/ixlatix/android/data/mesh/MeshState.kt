/*
 * Immutable snapshot of local mesh status, holding mode and discovery flags, peers, rooms, the
 * selected room, messages, a queued-message count and the latest error.
 */
package com.ixlatix.android.data.mesh

import java.time.Instant

data class MeshState(
    val localModeActive: Boolean = false,
    val advertising: Boolean = false,
    val discovering: Boolean = false,
    val peers: List<MeshPeer> = emptyList(),
    val rooms: List<MeshRoom> = listOf(MeshRoom(DEFAULT_MESH_ROOM_ID, DEFAULT_MESH_ROOM_NAME, Instant.EPOCH.toString())),
    val activeRoomId: String = DEFAULT_MESH_ROOM_ID,
    val messages: List<MeshMessage> = emptyList(),
    val queuedMessages: Int = 0,
    val lastError: String? = null,
)
