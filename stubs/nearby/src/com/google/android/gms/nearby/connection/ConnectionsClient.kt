// Stand-in for Google's Nearby Connections (not served here), working as an in-process medium.
package com.google.android.gms.nearby.connection

import com.google.android.gms.tasks.Task

/** The calls the app makes; implemented by the in-process medium (com.google.android.gms.nearby.NearbyMedium). */
interface ConnectionsClient {
    fun startAdvertising(
        name: String,
        serviceId: String,
        connectionLifecycleCallback: ConnectionLifecycleCallback,
        options: AdvertisingOptions,
    ): Task<Void>

    fun startDiscovery(
        serviceId: String,
        endpointDiscoveryCallback: EndpointDiscoveryCallback,
        options: DiscoveryOptions,
    ): Task<Void>

    fun requestConnection(
        name: String,
        endpointId: String,
        connectionLifecycleCallback: ConnectionLifecycleCallback,
    ): Task<Void>

    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void>

    fun sendPayload(endpointId: String, payload: Payload): Task<Void>

    fun stopAdvertising()

    fun stopDiscovery()

    /** Stops advertising and discovery and drops every connection (connected peers get onDisconnected). */
    fun stopAllEndpoints()
}
