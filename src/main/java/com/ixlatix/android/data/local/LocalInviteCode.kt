/*
 * Serializable record of one invite code: its type, string timestamps, status, and optional circle
 * and server-invite links.
 */
package com.ixlatix.android.data.local

import kotlinx.serialization.Serializable

@Serializable
data class LocalInviteCode(
    val id: String,
    val code: String,
    val type: InviteCodeType,
    val createdAt: String,
    val expiresAt: String,
    val status: String,
    val targetCircleId: String? = null,
    val linkedServerInviteId: String? = null
)
