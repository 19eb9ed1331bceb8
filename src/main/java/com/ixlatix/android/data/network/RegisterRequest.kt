/*
 * Carries a registration payload of identity, device and public key fields, serialized with
 * kotlinx.serialization.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, only pseudonym, deviceLabel and publicKey are required; the other fields fall
 * back to null.
 */
@Serializable
data class RegisterRequest(
    val pseudonym: String,
    val phoneNumber: String? = null,
    val email: String? = null,
    val deviceLabel: String,
    val publicKey: String,
    val signingPublicKey: String? = null,
    val signedPreKey: String? = null,
    val signedPreKeySignature: String? = null,
    val pushToken: String? = null,
    val recoveryCodeHash: String? = null
)
