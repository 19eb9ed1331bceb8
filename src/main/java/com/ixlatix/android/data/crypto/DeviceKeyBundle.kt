/*
 * Serializable bundle of a device's public keys, a signed pre-key with its signature, and a
 * recovery code with its hash.
 */
package com.ixlatix.android.data.crypto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceKeyBundle(
    val publicKey: String,
    val signingPublicKey: String,
    val signedPreKey: String,
    val signedPreKeySignature: String,
    val recoveryCode: String,
    val recoveryCodeHash: String,
)
