/*
 * Serializable payload pairing a challenge token with a verification code; both are required,
 * non-null strings.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class VerifyEmailRequest(
    val challengeToken: String,
    val verificationCode: String
)
