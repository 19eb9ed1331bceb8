/*
 * Carries one relayed mesh packet for serialization; packetId, envelopeType, recipientClass,
 * payloadCiphertext and packetCreatedAt are required, while other fields fall back to null, an
 * empty list or version 1.
 */
package com.ixlatix.android.data.repository

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input without failing.
 */
@Serializable
data class MeshRelayDownlinkPayload(
    val packetId: String,
    val envelopeType: String,
    val recipientClass: String,
    val senderUserId: String? = null,
    val senderDeviceId: String? = null,
    val targetCircleId: String? = null,
    val targetUserIds: List<String> = emptyList(),
    val transportVersion: Int = 1,
    val contentHash: String? = null,
    val payloadCiphertext: String,
    val roomId: String? = null,
    val roomName: String? = null,
    val packetCreatedAt: String,
)
