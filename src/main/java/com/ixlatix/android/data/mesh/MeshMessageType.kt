/*
 * Serializable enum naming seven message kinds, from HELLO through CIRCLE_CONTEXT.
 */
package com.ixlatix.android.data.mesh

import kotlinx.serialization.Serializable

@Serializable
enum class MeshMessageType {
    HELLO,
    STATUS,
    SOS,
    ACK,
    CHAT,
    FRIEND_CONTEXT,
    CIRCLE_CONTEXT,
}
