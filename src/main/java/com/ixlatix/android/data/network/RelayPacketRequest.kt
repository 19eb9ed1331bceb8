/*
 * Holds one relay packet as a serializable data class, combining an encrypted payload with
 * routing, priority, lifetime and gateway fields.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

/**
 * Defaulted properties may be missing when decoding, and default Json settings omit them when
 * encoding while they equal their defaults.
 */
@Serializable
data class RelayPacketRequest(
    val packetId: String,
    val incidentId: String? = null,
    val envelopeType: String,
    val priority: String,
    val ttlSeconds: Int,
    val payloadCiphertext: String,
    val transportVersion: Int = 1,
    val senderUserId: String? = null,
    val senderDeviceId: String? = null,
    val targetCircleId: String? = null,
    val targetUserIds: List<String> = emptyList(),
    val contentHash: String? = null,
    val gatewayReached: Boolean,
    val recipientClass: String = "CONTACTS",
    val gatewayDeviceId: String? = null
)
