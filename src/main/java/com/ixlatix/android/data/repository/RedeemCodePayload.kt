/*
 * Serializable data for redeeming an invite code; the linked invite and target circle ids default
 * to null.
 */
package com.ixlatix.android.data.repository

import com.ixlatix.android.data.local.InviteCodeType
import kotlinx.serialization.Serializable

@Serializable
data class RedeemCodePayload(
    val code: String,
    val inviteType: InviteCodeType,
    val linkedServerInviteId: String? = null,
    val targetCircleId: String? = null,
)
