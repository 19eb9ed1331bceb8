/*
 * Decodes an email challenge reply into its token, email and expiry, all as strings.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmailChallengeResponse(
    val challengeToken: String,
    val email: String,
    val expiresAt: String,
)
