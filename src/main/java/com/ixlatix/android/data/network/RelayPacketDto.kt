/*
 * Carries one relay packet's fields as a serializable record; timestamps and ciphertext stay
 * strings.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding may omit incidentId, which defaults to null; every other field is required.
 */
@Serializable
data class RelayPacketDto(
    val packetId: String,
    val incidentId: String? = null,
    val envelopeType: String,
    val priority: String,
    val ttlSeconds: Int,
    val payloadCiphertext: String,
    val gatewayReached: Boolean,
    val relayCount: Int,
    val recipientClass: String,
    val createdAt: String,
    val lastSeenAt: String,
)
