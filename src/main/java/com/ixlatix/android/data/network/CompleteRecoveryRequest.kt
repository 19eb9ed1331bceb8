/*
 * Serializable request body carrying only a challenge token, with no verification code.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CompleteRecoveryRequest(
    val challengeToken: String,
)
