/*
 * Serializable payload: body and room name are required; invite code, location and acknowledged
 * message id default to null.
 */
package com.ixlatix.android.data.mesh

import kotlinx.serialization.Serializable

@Serializable
data class MeshContent(
    val body: String,
    val inviteCode: String? = null,
    val roomName: String,
    val location: String? = null,
    val ackForMessageId: String? = null,
)
