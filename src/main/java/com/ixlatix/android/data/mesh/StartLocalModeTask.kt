/*
 * Starts local mesh mode by marking the controller state active, then asking the Nearby
 * Connections client to advertise and discover with the controller's service id, callbacks and
 * strategy. Each request reports back through task listeners. On success, a listener sets the
 * advertising or discovering flag. On failure, it clears localModeActive and records an error. run
 * returns without waiting for either result.
 */
package com.ixlatix.android.data.mesh

import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.DiscoveryOptions
import kotlinx.coroutines.flow.update

internal class StartLocalModeTask(
    private val forcedDisplayName: String?,
    private val controller: NearbyMeshController
) {
    suspend fun run() {
        // A non-null forcedDisplayName wins; otherwise the controller supplies the current name.
        val displayName = forcedDisplayName ?: controller.currentDisplayName()
        // Mark the mesh as running and clear any previous error before starting.
        controller._state.update { it.copy(localModeActive = true, lastError = null) }

        controller.connectionsClient.startAdvertising(
            displayName,
            controller.serviceId,
            controller.connectionLifecycleCallback,
            AdvertisingOptions.Builder().setStrategy(controller.strategy).build()
        ).addOnSuccessListener {
            controller._state.update { it.copy(advertising = true) }
        }.addOnFailureListener {
            // Either failure clears localModeActive even if the other start succeeded, so advertising
            // or discovering may stay true.
            controller._state.update { it.copy(localModeActive = false) }
            controller.setError("Advertising could not start")
        }

        // Discovery is requested right after advertising is requested, not after it succeeds, so
        // both starts are pending together.
        controller.connectionsClient.startDiscovery(
            controller.serviceId,
            controller.discoveryCallback,
            DiscoveryOptions.Builder().setStrategy(controller.strategy).build()
        ).addOnSuccessListener {
            controller._state.update { it.copy(discovering = true) }
        }.addOnFailureListener {
            controller._state.update { it.copy(localModeActive = false) }
            controller.setError("Discovery could not start")
        }
    }
}
