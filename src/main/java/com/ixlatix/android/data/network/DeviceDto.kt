/*
 * Defines one device record sent over the network as a kotlinx-serializable data class, holding
 * its identity, public keys, push token and revocation state.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from incoming data: status then decodes as ACTIVE and
 * keyBundleVersion as 1.
 */
@Serializable
data class DeviceDto(
    val id: String,
    val userId: String,
    val label: String,
    val publicKey: String,
    val signingPublicKey: String? = null,
    val signedPreKey: String? = null,
    val signedPreKeySignature: String? = null,
    val keyBundleVersion: Int = 1,
    val pushToken: String? = null,
    val status: String = "ACTIVE",
    val revokedAt: String? = null
)
