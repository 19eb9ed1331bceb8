/*
 * Exercises the app's mesh controller from the container against MeshPeerDevice peers. The tests
 * cover the HELLO exchange, encrypted broadcasts and the foreground service, and queueing without
 * peers across a restart. They also cover the relay and expiry rules for incoming envelopes and
 * bridging through a server. connect() starts local mode and waits until both sides know each
 * other's keys. settle() waits until the local store holds as many messages as the controller
 * state. Every step that depends on Nearby delivery or background saves is followed by until(),
 * because callbacks only run while the main looper is idled.
 */
package com.ixlatix.android.data.mesh

import android.app.Notification
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixlatix.android.IxlaTixApplication
import com.ixlatix.android.data.mesh.MeshMessageType.*
import com.ixlatix.android.data.network.NoirApi
import com.ixlatix.android.data.network.ServerEndpointSettings
import com.ixlatix.stubs.backend.BackendStandIn
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit

@RunWith(AndroidJUnit4::class)
class NearbyMeshControllerTest {
    private val app = ApplicationProvider.getApplicationContext<IxlaTixApplication>()
    private val container = app.appContainer
    private val mesh = container.meshController

    /** Lets the controller's last saves of its messages land. */
    private fun settle() = until { runBlocking { container.meshLocalStore.snapshot() }.messages.size == mesh.state.value.messages.size }

    /** Starts local mode on [controller] and waits until every peer is connected and HELLOs went both ways. */
    private fun connect(controller: NearbyMeshController, vararg peers: MeshPeerDevice) {
        controller.startLocalMode()
        until {
            // Both directions must hold: the peer has the app's HELLO key, the controller has the
            // peer's exact key, and the controller reports exactly as many connected peers as were
            // passed.
            peers.all { peer -> peer.helloKeys.isNotEmpty() && controller.peerPublicKeys[peer.deviceId] == peer.publicKey } &&
                controller.state.value.peers.count { it.connectionState == "connected" } == peers.size
        }
    }

    @Test fun broadcastsReachThePeerEncryptedWhileTheForegroundServiceRuns() {
        val peer = MeshPeerDevice("peer").advertise()
        connect(mesh, peer)
        // Local mode asked for the foreground service; the service is built and started by hand so
        // its notification can be read.
        val started = shadowOf(app).nextStartedService
        assertEquals(MeshForegroundService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(MeshForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("SOS Noir Mesh aktiv", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        mesh.broadcastStatus("Alles ruhig", "52.52,13.40")
        mesh.broadcastJourneyStatus("jrn-1", null, "Zuhause", "ARRIVED")
        mesh.broadcastSos("inc-1", "52.50,13.41")
        mesh.broadcastFriendContext("T-FRIEND", "Mira")
        mesh.broadcastCircleContext("cir-1", "Nachbarn", "C-CIRCLE")
        until { peer.received.count { it.type != HELLO } == 5 }
        // Keyed by decrypted body, so each lookup below names a message by its clear text; for
        // example, status ARRIVED at Zuhause decrypts to JOURNEY_STATUS:ARRIVED:Zuhause.
        val sent = peer.received.filter { it.type != HELLO }.associateBy { peer.content(it).body }
        // Outgoing envelopes carry no clear body, room name or invite code; those exist only in
        // the ciphertext.
        assertTrue(sent.values.all { it.body == "[encrypted]" && it.inviteCode == null && it.roomName == "[encrypted]" })
        assertEquals("52.52,13.40", peer.content(sent.getValue("Alles ruhig")).location)
        assertEquals("jrn-1", sent.getValue("JOURNEY_STATUS:ARRIVED:Zuhause").incidentId)
        val sos = sent.values.single { it.type == SOS }
        assertEquals("inc-1" to "52.50,13.41", sos.incidentId to peer.content(sos).location)
        assertEquals("T-FRIEND", peer.content(sent.getValue("Freundescode fuer Mira")).inviteCode)
        val circle = sent.getValue("Circle Nachbarn available via C-CIRCLE")
        // A circle context goes to the circle's own room id and targets it, while its invite code
        // and name are encrypted.
        assertEquals(listOf("cir-1", "cir-1", "C-CIRCLE", "Nachbarn"), listOf(circle.roomId, circle.targetCircleId, peer.content(circle).inviteCode, peer.content(circle).roomName))

        mesh.stopLocalMode()
        until { !peer.isConnected }
        // Stopping clears both the local-mode flag and the peer list, and stops the same service
        // class.
        assertFalse(mesh.state.value.localModeActive || mesh.state.value.peers.isNotEmpty())
        assertEquals(MeshForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun chatQueuedWithoutPeersSurvivesARestartAndIsDeliveredOnConnection() {
        // No peers are connected, so the chat can only be queued and persisted.
        mesh.broadcastChat("Noch niemand da")
        until { runBlocking { container.meshLocalStore.snapshot().queuedEnvelopes.size } == 1 }
        assertEquals(1, mesh.state.value.queuedMessages)

        // Built only to fill the constructor; the queued chat here travels over the mesh.
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1/").build().create(NoirApi::class.java)
        // A second controller over the same stores acts as a restart: it must rebuild its messages
        // and queue from meshLocalStore.
        val restarted = with(container) {
            NearbyMeshController(app, sessionStore, offlineStore, meshLocalStore, connectivityMonitor, api, notificationDispatcher, cryptoStore)
        }
        until { restarted.state.value.queuedMessages == 1 }
        assertEquals("Noch niemand da", restarted.state.value.messages.single().body)

        val peer = MeshPeerDevice("peer").advertise()
        connect(restarted, peer)
        until { peer.received.any { it.type == CHAT } }
        assertEquals("Noch niemand da", peer.received.single { it.type == CHAT }.body)
        // Delivery on connection empties the queue.
        until { restarted.state.value.queuedMessages == 0 }
    }

    @Test fun incomingEnvelopesAreReadOnceRelayedUpToThreeHopsEvenUnreadableAndDroppedWhenExpired() {
        // A bundle left from an earlier device id (a sign-out, say) must not hide this id's key.
        runBlocking { container.cryptoStore.getOrCreateDeviceBundle("earlier-device") }
        val sender = MeshPeerDevice("sender", "Mira").advertise()
        val next = MeshPeerDevice("next").advertise()
        connect(mesh, sender, next)
        // The sender is connected only to the app, so its single HELLO key pairs the app's device
        // id with the app's key.
        val appKey = sender.helloKeys.entries.single().toPair()

        val twoHops = sender.envelope(CHAT, "Zwei Hops", roomId = "room-tor", roomName = "Am Tor", hopCount = 2)
        sender.send(twoHops, mapOf(appKey))
        sender.send(twoHops, mapOf(appKey)) // a seen id: not relayed again
        // Hop count 3 is still read but, as the relayed list shows, forwarded no further.
        sender.send(sender.envelope(CHAT, "Drei Hops", hopCount = 3))
        // An hour old, so it is neither read nor relayed.
        sender.send(sender.envelope(CHAT, "Abgelaufen", createdAt = Instant.now().minusSeconds(3_600)))
        // Wrapped under the app's id but with next's key, so the app cannot unwrap it; it is still
        // relayed.
        sender.send(sender.envelope(CHAT, "Falscher Schluessel"), mapOf(appKey.first to next.publicKey))
        sender.send(sender.envelope(CHAT, "Nur fuer next"), mapOf(next.deviceId to next.publicKey))
        sender.send(sender.envelope(CHAT, "Schluss"))
        // The plain final chat goes out last over the same connection, so once next holds it the
        // earlier envelopes have been handled.
        until { next.received.any { it.body == "Schluss" } }

        val read = mesh.state.value.messages.filter { it.senderUserId == sender.userId && it.type == CHAT }
        assertEquals(listOf("Zwei Hops", "Drei Hops", "Schluss"), read.map { it.body })
        assertTrue(mesh.state.value.rooms.any { it.id == "room-tor" && it.name == "Am Tor" })
        // Relayed as received (the ciphertext, not the text the app read), one hop more, up to three.
        val relayed = next.received.filter { it.type == CHAT }
        // The two-hop chat appears once at hop 3, the wrong-key and next-only chats at hop 1, and
        // the plain final chat at hop 1; the three-hop and expired ones are absent.
        assertEquals(listOf("[encrypted]" to 3, "[encrypted]" to 1, "[encrypted]" to 1, "Schluss" to 1), relayed.map { it.body to it.hopCount })
        assertEquals("Nur fuer next", next.content(relayed[2]).body)
        settle()
    }

    @Test fun gatewayBridgesAPeerChatThatComesBackAsMeshRelayForAnotherUser() {
        val backend = BackendStandIn().start()
        try {
            val repository = container.repository
            val network = app.getSystemService(ConnectivityManager::class.java)!!
            // Reports the network available to every registered callback, so the repository treats
            // the device as online.
            shadowOf(network).networkCallbacks.forEach { it.onAvailable(network.activeNetwork!!) }
            // Registers the first identity against the backend and keeps its session, including
            // its device id.
            val bea = runBlocking {
                container.serverEndpointStore.save(ServerEndpointSettings(baseUrl = backend.baseUrl, apiKey = null))
                repository.registerIdentity("Bea", null, null, "Beas Telefon", null)
                container.sessionStore.snapshot()
            }
            val beaKey = runBlocking { container.cryptoStore.getOrCreateDeviceBundle(bea.deviceId!!).publicKey }
            runBlocking {
                // A new second identity makes the app a different user, so it forwards packets
                // addressed to the first identity to the server.
                repository.clearSession()
                repository.registerIdentity("Ali", null, null, "Alis Telefon", null)
                repository.refreshLocalState()
            }
            val peer = MeshPeerDevice("peer").advertise()
            connect(mesh, peer)

            val chat = peer.envelope(CHAT, "Ueber den Server")
            // Encrypted both for the app, via its HELLO key, and for the first identity's device.
            peer.send(chat, mapOf(peer.helloKeys.entries.single().toPair(), bea.deviceId!! to beaKey))
            // The gateway's ACK follows the server's answer to the relay packet.
            until { peer.received.any { it.type == ACK && it.ackForMessageId == chat.id } }
            // A packet this device cannot read is bridged as it is, and its own chat goes out encrypted.
            val forBea = peer.envelope(CHAT, "Nur fuer Bea")
            peer.send(forBea, mapOf(bea.deviceId!! to beaKey))
            mesh.broadcastChat("Von Ali")
            until { peer.received.any { it.type == CHAT } }
            val own = peer.received.single { it.type == CHAT }
            // Both the unreadable packet and the app's own chat must be acknowledged once the
            // server has taken them.
            until { peer.received.filter { it.type == ACK }.mapNotNull { it.ackForMessageId }.containsAll(listOf(forBea.id, own.id)) }

            runBlocking {
                // Switching back to the first identity's session and refreshing imports what the
                // server holds for it.
                container.sessionStore.save(bea)
                repository.refreshLocalState()
            }
            // Server imports are told apart by their id prefix.
            val imported = runBlocking { container.meshLocalStore.snapshot() }.messages.filter { it.id.startsWith("server-") }
            assertEquals(setOf("Ueber den Server", "Nur fuer Bea", "Von Ali"), imported.map { it.body }.toSet())
            assertTrue(imported.all { it.type == CHAT } && mesh.state.value.messages.map { it.id }.containsAll(imported.map { it.id }))
        } finally {
            // The backend is stopped even when an assertion fails.
            backend.stop()
        }
    }
}
