/*
 * Keeps the controller's shared connectedEndpoints map in step with the Nearby Connections
 * lifecycle and republishes the peer list after every change. An initiated connection is stored as
 * "negotiating" and accepted at once. A successful result marks the peer "connected", then sends a
 * hello and flushes that endpoint's queue. A failed result or a disconnect removes the entry.
 */
package com.ixlatix.android.data.mesh

import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import kotlinx.coroutines.launch

internal class MeshConnectionLifecycleCallback(
    private val controller: NearbyMeshController
) : ConnectionLifecycleCallback() {
    override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
        controller.connectedEndpoints[endpointId] = MeshPeer(
            endpointId = endpointId,
            endpointName = connectionInfo.endpointName,
            connectionState = "negotiating"
        )
        controller.publishPeers()
        // Every initiated connection is accepted without inspecting connectionInfo, and the
        // controller's payload callback is wired in so incoming payloads reach it.
        controller.connectionsClient.acceptConnection(endpointId, controller.payloadCallback)
    }

    override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
        if (result.status.statusCode == ConnectionsStatusCodes.STATUS_OK) {
            // If the entry has already gone, a fallback peer is created that uses the endpoint id
            // as its name, so a successful link is never left out of the map.
            controller.connectedEndpoints[endpointId] = (controller.connectedEndpoints[endpointId]
                ?: MeshPeer(endpointId, endpointId, "connected"))
                .copy(connectionState = "connected")
            controller.publishPeers()
            // The hello runs before the flush in the same coroutine, so queued items go out only
            // after the greeting has been sent.
            controller.scope.launch {
                controller.sendHello()
                controller.flushQueueTo(endpointId)
            }
        } else {
            controller.connectedEndpoints.remove(endpointId)
            controller.publishPeers()
            controller.setError("Connection failed for $endpointId")
        }
    }

    override fun onDisconnected(endpointId: String) {
        controller.connectedEndpoints.remove(endpointId)
        controller.publishPeers()
    }
}
