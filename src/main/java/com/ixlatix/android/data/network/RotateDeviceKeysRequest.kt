/*
 * Serializable request in which publicKey is required and the three other key fields default to
 * null when omitted.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RotateDeviceKeysRequest(
    val publicKey: String,
    val signingPublicKey: String? = null,
    val signedPreKey: String? = null,
    val signedPreKeySignature: String? = null
)
