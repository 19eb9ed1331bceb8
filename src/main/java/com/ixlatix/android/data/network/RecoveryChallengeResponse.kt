/*
 * Serializable recovery challenge holding a token, a pending device id and an expiry, all kept as
 * plain strings.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryChallengeResponse(
    val challengeToken: String,
    val pendingDeviceId: String,
    val expiresAt: String,
)
