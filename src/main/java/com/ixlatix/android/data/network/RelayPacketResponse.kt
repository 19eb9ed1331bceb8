/*
 * Serializable response pairing the returned relay packet with a Boolean deduplicated flag.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RelayPacketResponse(
    val packet: RelayPacketDto,
    val deduplicated: Boolean
)
