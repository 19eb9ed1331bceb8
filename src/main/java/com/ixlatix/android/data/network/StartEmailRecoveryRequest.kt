/*
 * Serializable request body with a pseudonym, email, device label and public key, plus optional
 * signing key, signed pre-key with its signature, and push token, each defaulting to null.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StartEmailRecoveryRequest(
    val pseudonym: String,
    val email: String,
    val deviceLabel: String,
    val publicKey: String,
    val signingPublicKey: String? = null,
    val signedPreKey: String? = null,
    val signedPreKeySignature: String? = null,
    val pushToken: String? = null,
)
