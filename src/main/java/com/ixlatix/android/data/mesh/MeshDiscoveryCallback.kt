/*
 * Handles discovery events. Each endpoint is marked once, recorded as a "discovered" peer unless
 * an entry already exists, and sent a connection request under the current display name. The
 * controller's lifecycle callback takes over from there. When an endpoint is lost, its discovery
 * mark is cleared and its peer entry is dropped unless it is already connected.
 */
package com.ixlatix.android.data.mesh

import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import kotlinx.coroutines.launch

internal class MeshDiscoveryCallback(
    private val controller: NearbyMeshController
) : EndpointDiscoveryCallback() {
    override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
        // Set.add returns false for an id that is already present, so repeated reports never
        // trigger a second connection request.
        if (!controller.discoveredEndpoints.add(endpointId)) {
            return
        }
        // putIfAbsent keeps an existing entry, such as a peer already negotiating an inbound
        // connection, instead of resetting its state to "discovered".
        controller.connectedEndpoints.putIfAbsent(
            endpointId,
            MeshPeer(
                endpointId = endpointId,
                endpointName = info.endpointName,
                connectionState = "discovered"
            )
        )
        controller.publishPeers()
        controller.scope.launch {
            controller.connectionsClient.requestConnection(
                controller.currentDisplayName(),
                endpointId,
                controller.connectionLifecycleCallback
            ).addOnFailureListener {
                // A failed request only reports an error. The id stays in discoveredEndpoints, so
                // no new request is made until the endpoint is lost and found again.
                controller.setError("Request connection failed for ${info.endpointName}")
            }
        }
    }

    override fun onEndpointLost(endpointId: String) {
        controller.discoveredEndpoints.remove(endpointId)
        val peer = controller.connectedEndpoints[endpointId]
        // Connected peers are kept because their removal is handled by onDisconnected.
        if (peer != null && peer.connectionState != "connected") {
            controller.connectedEndpoints.remove(endpointId)
            controller.publishPeers()
        }
    }
}
