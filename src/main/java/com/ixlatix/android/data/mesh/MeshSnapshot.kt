/*
 * Bundles mesh state into one serializable value: rooms, the active room, messages, queued
 * envelopes, and delivered or imported ids.
 */
package com.ixlatix.android.data.mesh

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when any field is missing.
 */
@Serializable
data class MeshSnapshot(
    val rooms: List<MeshRoom> = emptyList(),
    val activeRoomId: String = DEFAULT_MESH_ROOM_ID,
    val messages: List<MeshMessage> = emptyList(),
    val queuedEnvelopes: List<MeshEnvelope> = emptyList(),
    val gatewayDeliveredEnvelopeIds: List<String> = emptyList(),
    val importedNotificationIds: List<String> = emptyList()
)
