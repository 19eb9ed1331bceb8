/*
 * Serializable body holding two optional invite identifiers, each null unless set.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AcceptTrustInviteRequest(
    val inviteId: String? = null,
    val inviteCode: String? = null
)
