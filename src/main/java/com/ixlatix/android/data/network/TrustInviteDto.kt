/*
 * Serializable invite record; inviteeUserId may be absent when decoding, and then it decodes as
 * null.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TrustInviteDto(
    val id: String,
    val inviterUserId: String,
    val inviteeUserId: String? = null,
    val inviteCode: String,
    val status: String,
)
