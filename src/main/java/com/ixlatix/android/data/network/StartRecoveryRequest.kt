/*
 * Carries a pseudonym, a recovery code hash, a device label and public keys as one serializable
 * request body.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

/**
 * The last four fields default to null, so callers may leave them out.
 */
@Serializable
data class StartRecoveryRequest(
    val pseudonym: String,
    val recoveryCodeHash: String,
    val deviceLabel: String,
    val publicKey: String,
    val signingPublicKey: String? = null,
    val signedPreKey: String? = null,
    val signedPreKeySignature: String? = null,
    val pushToken: String? = null,
)
