/*
 * Serializable result with invite id, both user ids and status, all required strings.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AcceptTrustInviteResponse(
    val inviteId: String,
    val inviterUserId: String,
    val inviteeUserId: String,
    val status: String
)
