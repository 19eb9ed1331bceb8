/*
 * Serializable payload with only a verification code and, unlike the email form, no challenge
 * token.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class VerifyPhoneRequest(
    val verificationCode: String
)
