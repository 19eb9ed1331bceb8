/*
 * Serializable record of an endpoint's id, name and connectionState, each held as a String.
 */
package com.ixlatix.android.data.mesh

import kotlinx.serialization.Serializable

@Serializable
data class MeshPeer(
    val endpointId: String,
    val endpointName: String,
    val connectionState: String,
)
