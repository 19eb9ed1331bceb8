// Stand-in for Google's Nearby Connections (not served here), working as an in-process medium.
package com.google.android.gms.nearby.connection

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

/**
 * Lacks the real library's onBandwidthChanged hook; only these three callbacks exist here.
 */
abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}
