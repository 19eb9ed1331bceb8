/*
 * Serializable body pairing a challenge token with its verification code for completing recovery.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CompleteEmailRecoveryRequest(
    val challengeToken: String,
    val verificationCode: String,
)
