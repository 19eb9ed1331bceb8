// Stand-in for Google's Nearby Connections (not served here), working as an in-process medium.
package com.google.android.gms.nearby

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlin.random.Random

/**
 * The one process-wide "air" every [ConnectionsClient] talks through. Each client is one device with its own
 * 4-character endpoint id. Advertisers and discoverers of the same service id find each other; a connection
 * requested by one side is initiated on both and becomes connected once both sides accept it; byte payloads
 * then reach the other side's PayloadCallback. Callbacks are posted to the main looper, never run inline
 * (under Robolectric: idle the main looper to deliver them). Tests: [reset] between tests, [newClient] for a
 * second device, [endpointIdOf] to learn a client's id.
 */
object NearbyMedium {
    private val lock = Any()
    private val clients = linkedMapOf<String, Client>()

    fun newClient(): ConnectionsClient = synchronized(lock) {
        var id: String
        do {
            id = (1..4).map { ID_CHARS[Random.nextInt(ID_CHARS.length)] }.joinToString("")
        } while (id in clients)
        Client(id).also { clients[id] = it }
    }

    fun endpointIdOf(client: ConnectionsClient): String = (client as Client).endpointId

    /** Forgets every client; clients made before keep existing but every call on them fails. */
    fun reset() = synchronized(lock) { clients.clear() }

    private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    private class Advert(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)

    private class Discovery(val serviceId: String, val callback: EndpointDiscoveryCallback)

    /** One side's view of a connection: its lifecycle callback, and its PayloadCallback once it accepted. */
    private class Link(val callback: ConnectionLifecycleCallback) {
        var payloadCallback: PayloadCallback? = null
        var connected = false
    }

    private fun post(event: () -> Unit) {
        Handler(Looper.getMainLooper()).post { event() }
    }

    private class Client(val endpointId: String) : ConnectionsClient {
        var advert: Advert? = null
        var discovery: Discovery? = null
        val links = linkedMapOf<String, Link>()

        /** Runs [block] under the lock; a non-null result is an error message and fails the Task. */
        private fun op(block: MutableList<() -> Unit>.() -> String?): Task<Void> {
            val events = mutableListOf<() -> Unit>()
            val error = synchronized(lock) {
                if (clients[endpointId] !== this) "client was reset" else events.block()
            }
            events.forEach(::post)
            return if (error == null) {
                Tasks.forResult(null)
            } else {
                // Every failure carries CommonStatusCodes.ERROR with a text message, whereas the
                // real library reports distinct ConnectionsStatusCodes such as
                // STATUS_ALREADY_ADVERTISING, STATUS_ALREADY_DISCOVERING or
                // STATUS_ENDPOINT_UNKNOWN.
                Tasks.forException(ApiException(Status(CommonStatusCodes.ERROR, "$error ($endpointId)")))
            }
        }

        private fun others() = clients.values.filter { it !== this }

        /**
         * The options and their Strategy are never read, so advertisers and discoverers match on
         * service id alone, unlike the real library, where both sides must use the same Strategy.
         */
        override fun startAdvertising(
            name: String,
            serviceId: String,
            connectionLifecycleCallback: ConnectionLifecycleCallback,
            options: AdvertisingOptions,
        ): Task<Void> = op {
            if (advert != null) return@op "already advertising"
            advert = Advert(name, serviceId, connectionLifecycleCallback)
            others().mapNotNull { it.discovery }.filter { it.serviceId == serviceId }.forEach { d ->
                add { d.callback.onEndpointFound(endpointId, DiscoveredEndpointInfo(serviceId, name)) }
            }
            null
        }

        override fun startDiscovery(
            serviceId: String,
            endpointDiscoveryCallback: EndpointDiscoveryCallback,
            options: DiscoveryOptions,
        ): Task<Void> = op {
            if (discovery != null) return@op "already discovering"
            discovery = Discovery(serviceId, endpointDiscoveryCallback)
            others().forEach { other ->
                val a = other.advert ?: return@forEach
                if (a.serviceId == serviceId) {
                    add { endpointDiscoveryCallback.onEndpointFound(other.endpointId, DiscoveredEndpointInfo(serviceId, a.name)) }
                }
            }
            null
        }

        override fun requestConnection(
            name: String,
            endpointId: String,
            connectionLifecycleCallback: ConnectionLifecycleCallback,
        ): Task<Void> = op {
            val target = clients[endpointId]?.takeIf { it !== this@Client }
            val targetAdvert = target?.advert ?: return@op "endpoint $endpointId unknown or not advertising"
            // Already connecting or connected to each other (e.g. both sides discovered and requested): nothing to do.
            if (endpointId in links) return@op null
            links[endpointId] = Link(connectionLifecycleCallback)
            target.links[this@Client.endpointId] = Link(targetAdvert.callback)
            add { connectionLifecycleCallback.onConnectionInitiated(endpointId, ConnectionInfo(targetAdvert.name)) }
            add { targetAdvert.callback.onConnectionInitiated(this@Client.endpointId, ConnectionInfo(name)) }
            null
        }

        override fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void> = op {
            val mine = links[endpointId]
            val theirs = clients[endpointId]?.links?.get(this@Client.endpointId)
            if (mine == null || theirs == null) return@op "no connection with $endpointId"
            if (mine.payloadCallback != null) return@op "connection with $endpointId already accepted"
            mine.payloadCallback = payloadCallback
            if (theirs.payloadCallback != null) {
                mine.connected = true
                theirs.connected = true
                val ok = ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_OK))
                add { theirs.callback.onConnectionResult(this@Client.endpointId, ok) }
                add { mine.callback.onConnectionResult(endpointId, ok) }
            }
            null
        }

        override fun sendPayload(endpointId: String, payload: Payload): Task<Void> = op {
            val mine = links[endpointId]
            val theirs = clients[endpointId]?.links?.get(this@Client.endpointId)
            if (mine?.connected != true || theirs == null) return@op "not connected to $endpointId"
            val receiver = theirs.payloadCallback!!
            val sender = mine.payloadCallback!!
            val size = payload.asBytes()?.size?.toLong() ?: 0L
            val done = PayloadTransferUpdate(payload.id, PayloadTransferUpdate.Status.SUCCESS, size, size)
            add {
                receiver.onPayloadReceived(this@Client.endpointId, payload)
                receiver.onPayloadTransferUpdate(this@Client.endpointId, done)
            }
            add { sender.onPayloadTransferUpdate(endpointId, done) }
            null
        }

        override fun stopAdvertising() {
            op { stopAdvertisingLocked(this); null }
        }

        override fun stopDiscovery() {
            op { discovery = null; null }
        }

        override fun stopAllEndpoints() {
            op {
                stopAdvertisingLocked(this)
                discovery = null
                links.forEach { (remoteId, mine) ->
                    val theirs = clients[remoteId]?.links?.remove(endpointId) ?: return@forEach
                    if (mine.connected) {
                        add { theirs.callback.onDisconnected(endpointId) }
                    } else {
                        val rejected = ConnectionResolution(Status(CommonStatusCodes.ERROR, "endpoint went away"))
                        add { theirs.callback.onConnectionResult(endpointId, rejected) }
                    }
                }
                links.clear()
                null
            }
        }

        private fun stopAdvertisingLocked(events: MutableList<() -> Unit>) {
            val a = advert ?: return
            advert = null
            others().mapNotNull { it.discovery }.filter { it.serviceId == a.serviceId }.forEach { d ->
                events.add { d.callback.onEndpointLost(endpointId) }
            }
        }
    }
}
