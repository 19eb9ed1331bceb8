/*
 * Serializable trust-invite request whose single invitee user id defaults to null.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateTrustInviteRequest(
    val inviteeUserId: String? = null
)
