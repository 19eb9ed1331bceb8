/*
 * Holds one mesh message as a kotlinx-serializable value; sender, type, body, sentAt and
 * receivedAt are required, while room fields default and invite, location, incident and
 * acknowledgement fields are nullable.
 */
package com.ixlatix.android.data.mesh

import kotlinx.serialization.Serializable

/**
 * Properties with default values may be absent from decoded input and then take those defaults.
 */
@Serializable
data class MeshMessage(
    val id: String,
    val senderUserId: String,
    val senderLabel: String,
    val type: MeshMessageType,
    val body: String,
    val inviteCode: String? = null,
    val roomId: String = DEFAULT_MESH_ROOM_ID,
    val roomName: String = DEFAULT_MESH_ROOM_NAME,
    val location: String? = null,
    val incidentId: String? = null,
    val ackForMessageId: String? = null,
    val relayed: Boolean = false,
    val sentAt: String,
    val receivedAt: String,
)
