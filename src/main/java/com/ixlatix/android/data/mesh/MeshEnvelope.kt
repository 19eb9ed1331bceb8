/*
 * Defines a serializable mesh message record holding sender identity, body text, an optional
 * encrypted payload, and room, circle, user, incident and acknowledgement fields, with
 * time-to-live and hop-count values.
 */
package com.ixlatix.android.data.mesh

import com.ixlatix.android.data.crypto.EncryptedPayload
import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent and take those defaults (for example a
 * 900-second TTL and hop count 0), while the fields without defaults, including id, type, sender
 * ids, body and createdAt, must be present.
 */
@Serializable
data class MeshEnvelope(
    val id: String,
    val type: MeshMessageType,
    val senderUserId: String,
    val senderDeviceId: String,
    val senderLabel: String,
    val body: String,
    val encryptedPayload: EncryptedPayload? = null,
    val inviteCode: String? = null,
    val roomId: String = DEFAULT_MESH_ROOM_ID,
    val roomName: String = DEFAULT_MESH_ROOM_NAME,
    val targetCircleId: String? = null,
    val targetUserIds: List<String> = emptyList(),
    val incidentId: String? = null,
    val location: String? = null,
    val ackForMessageId: String? = null,
    val createdAt: String,
    val ttlSeconds: Int = 900,
    val hopCount: Int = 0,
)
