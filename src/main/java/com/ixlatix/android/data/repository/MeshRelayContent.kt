package com.ixlatix.android.data.repository

import kotlinx.serialization.Serializable

/** Content relayed over the mesh. */
@Serializable
internal data class MeshRelayContent(
    val body: String,
    val inviteCode: String? = null,
    val roomName: String? = null,
    val location: String? = null,
    /** Id of the message this content acknowledges, if any. */
    val ackForMessageId: String? = null,
)
