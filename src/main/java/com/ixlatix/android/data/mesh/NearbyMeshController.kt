/*
 * Runs a device-to-device mesh over Nearby Connections and mirrors its rooms, messages, send queue
 * and gateway ids to MeshLocalStore. Outgoing envelopes are encrypted for known device keys when
 * there are any, shown locally, then sent to every connected peer or queued. A successful
 * connection triggers HELLO, which shares this device's public key, and then a flush of the queue
 * to that peer. Received envelopes are deduplicated by id, decrypted when possible, and relayed up
 * to three hops. Online devices with a server session also forward eligible envelopes to the
 * server gateway once each and announce this with an ACK.
 */
package com.ixlatix.android.data.mesh

import android.annotation.SuppressLint
import android.content.Context
import android.util.Base64
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.ixlatix.android.data.crypto.DeviceKeyBundle
import com.ixlatix.android.data.crypto.EncryptedPayload
import com.ixlatix.android.data.crypto.PulseCryptoStore
import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.SessionStore
import com.ixlatix.android.data.network.ConnectivityMonitor
import com.ixlatix.android.data.network.NoirApi
import com.ixlatix.android.data.network.RelayPacketRequest
import com.ixlatix.android.data.notifications.PulseNotificationCategory
import com.ixlatix.android.data.notifications.PulseNotificationDispatcher
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

/**
 * Holds all mesh state for the process: the Nearby client, a coroutine scope on IO whose
 * SupervisorJob keeps one failed launch from cancelling the others, and the concurrent sets and
 * maps that Nearby callbacks and send coroutines share. Most public methods return at once and do
 * their work in that scope.
 */
@SuppressLint("MissingPermission")
class NearbyMeshController(
    context: Context,
    private val sessionStore: SessionStore,
    private val offlineStore: AppOfflineStore,
    private val meshLocalStore: MeshLocalStore,
    private val connectivityMonitor: ConnectivityMonitor,
    private val api: NoirApi,
    internal val notificationDispatcher: PulseNotificationDispatcher,
    private val cryptoStore: PulseCryptoStore,
) {
    /**
     * Using the application context ties the Nearby client and the foreground service calls to the
     * process rather than to any Activity lifetime.
     */
    private val appContext = context.applicationContext
    internal val connectionsClient = Nearby.getConnectionsClient(appContext)
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unknown keys are ignored, so envelopes carrying fields this MeshEnvelope lacks still decode
     * instead of failing.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Advertising and discovery both use this id, so only installs with the same package name find
     * each other.
     */
    internal val serviceId = "${appContext.packageName}.mesh"
    /**
     * P2P_CLUSTER lets a device advertise and discover at the same time and hold several
     * connections, which the broadcast and relay loops over connected peers depend on.
     */
    internal val strategy = Strategy.P2P_CLUSTER
    /**
     * Single source of UI state; every change goes through update, which retries atomically, so
     * callbacks and IO coroutines writing at once do not lose each other's edits.
     */
    internal val _state = MutableStateFlow(MeshState())
    val state: StateFlow<MeshState> = _state.asStateFlow()

    // Nearby callbacks change these on the main thread while sends run on IO threads.
    internal val discoveredEndpoints: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Keyed by Nearby endpoint id; connectionState moves through connecting, connection_initiated,
     * then connected or connection_failed, and only entries marked connected receive sends and
     * relays.
     */
    internal val connectedEndpoints = ConcurrentHashMap<String, MeshPeer>()
    /**
     * Device id to public key, filled from received HELLO packets and merged into the recipient
     * set that secureEnvelope encrypts for.
     */
    internal val peerPublicKeys = ConcurrentHashMap<String, String>()
    /**
     * Ids of envelopes already sent or received; an incoming envelope whose id is here is dropped,
     * which is what stops packets looping between peers.
     */
    internal val seenMessageIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Ids already handed to the server gateway, kept in insertion order so persistSnapshot can
     * store the newest 200; add returning false is what blocks a second upload of the same
     * envelope.
     */
    private val gatewayDeliveredEnvelopeIds: MutableSet<String> = Collections.synchronizedSet(linkedSetOf())
    /**
     * Envelopes waiting for a connected peer, oldest first; they are stored after secureEnvelope,
     * so a flush sends them exactly as queued.
     */
    private val queuedEnvelopes = ConcurrentLinkedDeque<MeshEnvelope>()

    /**
     * Each receives this controller; these three objects are the ones handed to acceptConnection,
     * startAdvertising, requestConnection and startDiscovery.
     */
    internal val payloadCallback = MeshPayloadCallback(this)
    internal val connectionLifecycleCallback = MeshConnectionLifecycleCallback(this)
    internal val discoveryCallback = MeshDiscoveryCallback(this)

    /**
     * Only BYTES payloads are read; they are decoded as UTF-8 JSON into an envelope, and any
     * decode failure sets lastError and drops the payload.
     */
    private val inlinePayloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            if (payload.type != Payload.Type.BYTES) {
                return
            }

            val bytes = payload.asBytes() ?: return
            runCatching {
                val raw = bytes.toString(StandardCharsets.UTF_8)
                json.decodeFromString(MeshEnvelope.serializer(), raw)
            }.onSuccess { envelope ->
                if (envelope.id in seenMessageIds) {
                    return
                }

                // Marking the id before any handling means a copy of the same envelope arriving
                // again through another peer is ignored.
                seenMessageIds += envelope.id

                // HELLO packets carry the sender's device public key
                if (envelope.type == MeshMessageType.HELLO) {
                    // The key is whatever follows HELLO:, as written by sendHello; this device's
                    // own HELLO and blank keys are not stored, and a later HELLO from the same
                    // device replaces its key.
                    val publicKey = envelope.body.removePrefix("HELLO:").trim()
                    if (envelope.senderDeviceId != currentDeviceIdUnsafe() && publicKey.isNotBlank()) {
                        peerPublicKeys[envelope.senderDeviceId] = publicKey
                    }
                    return
                }

                // Null both for plaintext envelopes and for ones this device cannot decrypt;
                // whether encryptedPayload is set tells the two cases apart.
                val content = decryptMeshContent(envelope)
                if (content == null && envelope.encryptedPayload != null) {
                    // Not for this device: passed on as received.
                    relayEnvelope(envelope, endpointId)
                    // The gateway receives the sealed form, so encodeEnvelopePayload uploads the
                    // EncryptedPayload JSON rather than any readable content.
                    bridgeEnvelopeToGateway(envelope)
                    return
                }

                // Decrypted fields win over the envelope's placeholder fields; for a plaintext
                // envelope content is null and the envelope's own fields are shown. relayed is
                // true for any hopCount above zero.
                appendMessage(
                    MeshMessage(
                        id = envelope.id,
                        senderUserId = envelope.senderUserId,
                        senderLabel = envelope.senderLabel,
                        type = envelope.type,
                        body = content?.body ?: envelope.body,
                        inviteCode = content?.inviteCode ?: envelope.inviteCode,
                        roomId = envelope.roomId,
                        roomName = content?.roomName ?: envelope.roomName,
                        location = content?.location ?: envelope.location,
                        incidentId = envelope.incidentId,
                        ackForMessageId = content?.ackForMessageId ?: envelope.ackForMessageId,
                        relayed = envelope.hopCount > 0,
                        sentAt = envelope.createdAt,
                        receivedAt = Instant.now().toString(),
                    ),
                )

                // Relaying forwards the received envelope changed only in hopCount, so its content
                // stays encrypted for the next hops; the gateway copy carries the decrypted
                // fields, but while encryptedPayload is set the upload is still the ciphertext.
                notifyForIncomingEnvelope(envelope.copy(body = content?.body ?: envelope.body))
                relayEnvelope(envelope, endpointId)
                bridgeEnvelopeToGateway(
                    envelope.copy(
                        body = content?.body ?: envelope.body,
                        inviteCode = content?.inviteCode ?: envelope.inviteCode,
                        roomName = content?.roomName ?: envelope.roomName,
                        location = content?.location ?: envelope.location,
                        ackForMessageId = content?.ackForMessageId ?: envelope.ackForMessageId,
                    ),
                )
            }.onFailure {
                setError("Received mesh payload is invalid")
            }
        }

        // Transfer progress is not tracked; BYTES payloads arrive whole in onPayloadReceived.
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
    }

    private val inlineConnectionLifecycleCallback = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
            // Every initiated connection is accepted at once, and the peer is listed before the
            // result arrives.
            connectionsClient.acceptConnection(endpointId, payloadCallback)
            connectedEndpoints[endpointId] = MeshPeer(
                endpointId = endpointId,
                endpointName = connectionInfo.endpointName,
                connectionState = "connection_initiated",
            )
            publishPeers()
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            val connected = result.status.isSuccess
            // Updates the existing entry's state or, if none exists, creates one that uses the
            // endpoint id as its name; a failed peer stays listed as connection_failed.
            connectedEndpoints[endpointId] = connectedEndpoints[endpointId]?.copy(
                connectionState = if (connected) "connected" else "connection_failed",
            ) ?: MeshPeer(endpointId, endpointId, if (connected) "connected" else "connection_failed")

            publishPeers()

            if (connected) {
                // HELLO goes first so the new peer learns this device's key, then queued envelopes
                // are sent to this endpoint only.
                scope.launch {
                    sendHello()
                    flushQueueTo(endpointId)
                }
            }
        }

        override fun onDisconnected(endpointId: String) {
            connectedEndpoints.remove(endpointId)
            publishPeers()
        }
    }

    private val inlineDiscoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // add returns false for an endpoint already seen, so repeated found events request
            // only one connection; onEndpointLost removes the id so a later sighting connects
            // again.
            val shouldConnect = discoveredEndpoints.add(endpointId)

            if (shouldConnect && _state.value.localModeActive) {
                connectedEndpoints[endpointId] = MeshPeer(
                    endpointId = endpointId,
                    endpointName = info.endpointName,
                    connectionState = "connecting",
                )
                publishPeers()
                // runBlocking reads the session display name synchronously inside this callback
                // before the request is made.
                connectionsClient.requestConnection(
                    runBlocking { currentDisplayName() },
                    endpointId,
                    connectionLifecycleCallback,
                )
            }
        }

        override fun onEndpointLost(endpointId: String) {
            discoveredEndpoints.remove(endpointId)
        }
    }

    /**
     * Restores rooms, messages, queue and delivered ids on IO; it runs asynchronously, so the
     * state holds defaults until it finishes.
     */
    init {
        scope.launch {
            restorePersistedSnapshot()
        }
    }

    /**
     * Blank names are ignored; the new room gets a random room- prefixed id and becomes the active
     * room.
     */
    fun createRoom(name: String) {
        val normalized = name.trim()
        if (normalized.isBlank()) return

        val room = MeshRoom(
            id = "room-${UUID.randomUUID()}",
            name = normalized,
            createdAt = Instant.now().toString(),
        )
        _state.update {
            it.copy(
                rooms = normalizeRooms(it.rooms + room),
                activeRoomId = room.id,
            )
        }
        persistSnapshot()
    }

    /**
     * For rooms whose id comes from elsewhere, such as a circle id: an existing room is renamed
     * when the name differs, otherwise a room is created, and either way it becomes active.
     */
    fun createOrSelectRoom(roomId: String, roomName: String) {
        val normalizedName = roomName.trim()
        if (roomId.isBlank() || normalizedName.isBlank()) return

        ensureRoomExists(roomId = roomId, roomName = normalizedName)
        _state.update { it.copy(activeRoomId = roomId) }
        persistSnapshot()
    }

    /**
     * An unknown id leaves the state unchanged, although the snapshot is still written.
     */
    fun selectRoom(roomId: String) {
        _state.update { state ->
            if (state.rooms.none { it.id == roomId }) {
                state
            } else {
                state.copy(activeRoomId = roomId)
            }
        }
        persistSnapshot()
    }

    /**
     * The localModeActive guard is read before launching; the foreground service gets the forced
     * name as passed or, when null, the session display name.
     */
    fun startLocalMode(forcedDisplayName: String? = null) {
        if (_state.value.localModeActive) return
        scope.launch {
            StartLocalModeTask(forcedDisplayName, this@NearbyMeshController).run()
            MeshForegroundService.start(appContext, forcedDisplayName ?: currentDisplayName())
        }
    }

    /**
     * A forced name is trimmed and, if blank, replaced by the session display name; for example a
     * name of only spaces advertises the pseudonym.
     */
    private fun startLocalModeInline(forcedDisplayName: String? = null) {
        if (_state.value.localModeActive) return
        scope.launch {
            val displayName = forcedDisplayName?.trim().orEmpty().ifBlank {
                currentDisplayName()
            }

            _state.update {
                it.copy(
                    localModeActive = true,
                    advertising = true,
                    discovering = true,
                    lastError = null,
                )
            }

            // Advertising and discovery start independently; a failure of either one only records
            // lastError.
            connectionsClient.startAdvertising(
                displayName,
                serviceId,
                connectionLifecycleCallback,
                AdvertisingOptions.Builder().setStrategy(strategy).build(),
            ).addOnFailureListener {
                setError("Could not start mesh advertising")
            }

            connectionsClient.startDiscovery(
                serviceId,
                discoveryCallback,
                DiscoveryOptions.Builder().setStrategy(strategy).build(),
            ).addOnFailureListener {
                setError("Could not start mesh discovery")
            }
        }
    }

    /**
     * Stops the service and all Nearby activity and forgets endpoints so the next start
     * rediscovers them; queued envelopes, messages, rooms and learned peer keys are kept.
     */
    fun stopLocalMode() {
        MeshForegroundService.stop(appContext)
        connectionsClient.stopAdvertising()
        connectionsClient.stopDiscovery()
        connectionsClient.stopAllEndpoints()

        discoveredEndpoints.clear()
        connectedEndpoints.clear()
        _state.update {
            it.copy(
                localModeActive = false,
                advertising = false,
                discovering = false,
                peers = emptyList(),
            )
        }
        persistSnapshot()
    }

    /**
     * No ttlSeconds is given here, so the envelope's default lifetime applies.
     */
    fun broadcastStatus(body: String, location: String?) {
        scope.launch {
            sendEnvelope(
                MeshEnvelope(
                    id = UUID.randomUUID().toString(),
                    type = MeshMessageType.STATUS,
                    senderUserId = currentUserId(),
                    senderDeviceId = currentDeviceId(),
                    senderLabel = currentDisplayName(),
                    body = body,
                    roomId = _state.value.activeRoomId,
                    roomName = currentRoomName(),
                    location = location,
                    createdAt = Instant.now().toString(),
                ),
            )
        }
    }

    /**
     * The body takes the form JOURNEY_STATUS:status:destination, which gatewayDescriptor checks to
     * classify it; a given circle id replaces the active room as target.
     */
    fun broadcastJourneyStatus(journeyId: String, circleId: String?, destinationLabel: String, status: String) {
        scope.launch {
            sendEnvelope(
                MeshEnvelope(
                    id = UUID.randomUUID().toString(),
                    type = MeshMessageType.STATUS,
                    senderUserId = currentUserId(),
                    senderDeviceId = currentDeviceId(),
                    senderLabel = currentDisplayName(),
                    body = "JOURNEY_STATUS:$status:$destinationLabel",
                    roomId = circleId ?: _state.value.activeRoomId,
                    roomName = currentRoomName(circleId ?: _state.value.activeRoomId),
                    incidentId = journeyId,
                    createdAt = Instant.now().toString(),
                    ttlSeconds = 3_600,
                ),
            )
        }
    }

    /**
     * SOS lives 3600 seconds, the longest TTL set in this controller, shared with journey status.
     */
    fun broadcastSos(incidentId: String?, location: String?) {
        scope.launch {
            sendEnvelope(
                MeshEnvelope(
                    id = UUID.randomUUID().toString(),
                    type = MeshMessageType.SOS,
                    senderUserId = currentUserId(),
                    senderDeviceId = currentDeviceId(),
                    senderLabel = currentDisplayName(),
                    body = "SOS triggered. Relay until a gateway or trusted contact receives it.",
                    roomId = _state.value.activeRoomId,
                    roomName = currentRoomName(),
                    location = location,
                    incidentId = incidentId,
                    createdAt = Instant.now().toString(),
                    ttlSeconds = 3_600,
                ),
            )
        }
    }

    /**
     * Chat is sent to the mesh and also bridged by the sender right away; secureEnvelope runs a
     * second time for the bridge, so the gateway receives its own encryption of the same content.
     */
    fun broadcastChat(message: String) {
        scope.launch {
            val roomId = _state.value.activeRoomId
            val envelope = MeshEnvelope(
                id = UUID.randomUUID().toString(),
                type = MeshMessageType.CHAT,
                senderUserId = currentUserId(),
                senderDeviceId = currentDeviceId(),
                senderLabel = currentDisplayName(),
                body = message,
                roomId = roomId,
                roomName = currentRoomName(roomId),
                createdAt = Instant.now().toString(),
                ttlSeconds = 600,
            )
            sendEnvelope(envelope)
            bridgeEnvelopeToGateway(secureEnvelope(envelope))
        }
    }

    fun broadcastCircleContext(circleId: String, circleName: String, inviteCode: String? = null) {
        // The room is created or selected synchronously before launching, so the envelope and
        // later messages share the circle id.
        createOrSelectRoom(roomId = circleId, roomName = circleName)
        scope.launch {
            sendEnvelope(
                MeshEnvelope(
                    id = UUID.randomUUID().toString(),
                    type = MeshMessageType.CIRCLE_CONTEXT,
                    senderUserId = currentUserId(),
                    senderDeviceId = currentDeviceId(),
                    senderLabel = currentDisplayName(),
                    body = inviteCode?.let { "Circle $circleName available via $it" } ?: "Circle $circleName available offline",
                    inviteCode = inviteCode,
                    roomId = circleId,
                    roomName = circleName,
                    targetCircleId = circleId,
                    createdAt = Instant.now().toString(),
                    ttlSeconds = 1_800,
                ),
            )
        }
    }

    /**
     * Friend context always targets the default room, whatever room is active.
     */
    fun broadcastFriendContext(inviteCode: String, friendName: String) {
        scope.launch {
            sendEnvelope(
                MeshEnvelope(
                    id = UUID.randomUUID().toString(),
                    type = MeshMessageType.FRIEND_CONTEXT,
                    senderUserId = currentUserId(),
                    senderDeviceId = currentDeviceId(),
                    senderLabel = currentDisplayName(),
                    body = "Freundescode fuer $friendName",
                    inviteCode = inviteCode,
                    roomId = DEFAULT_MESH_ROOM_ID,
                    roomName = DEFAULT_MESH_ROOM_NAME,
                    createdAt = Instant.now().toString(),
                    ttlSeconds = 1_800,
                ),
            )
        }
    }

    /**
     * HELLO is never queued; onConnectionResult sends a fresh one for each new connection instead.
     */
    internal suspend fun sendHello() {
        sendEnvelope(
            MeshEnvelope(
                id = UUID.randomUUID().toString(),
                type = MeshMessageType.HELLO,
                senderUserId = currentUserId(),
                senderDeviceId = currentDeviceId(),
                senderLabel = currentDisplayName(),
                body = "HELLO:${deviceBundle().publicKey}",
                roomId = DEFAULT_MESH_ROOM_ID,
                roomName = DEFAULT_MESH_ROOM_NAME,
                createdAt = Instant.now().toString(),
            ),
            queueWhenDisconnected = false,
        )
    }

    /**
     * Expired envelopes are dropped before they are recorded. The copy shown in messages is the
     * plaintext one; only finalEnvelope, possibly encrypted, leaves the device.
     */
    private suspend fun sendEnvelope(envelope: MeshEnvelope, queueWhenDisconnected: Boolean = true) {
        if (envelope.isExpired()) return

        val finalEnvelope = secureEnvelope(envelope)

        seenMessageIds += envelope.id
        appendMessage(
            MeshMessage(
                id = envelope.id,
                senderUserId = envelope.senderUserId,
                senderLabel = envelope.senderLabel,
                type = envelope.type,
                body = envelope.body,
                inviteCode = envelope.inviteCode,
                roomId = envelope.roomId,
                roomName = envelope.roomName,
                location = envelope.location,
                incidentId = envelope.incidentId,
                ackForMessageId = envelope.ackForMessageId,
                relayed = envelope.hopCount > 0,
                sentAt = envelope.createdAt,
                receivedAt = Instant.now().toString(),
            ),
        )

        // Only peers in the connected state count; with none, the secured envelope is queued when
        // allowed, after expired ones are pruned.
        val connected = connectedEndpoints.values.filter { it.connectionState == "connected" }
        if (connected.isEmpty()) {
            if (queueWhenDisconnected) {
                trimExpiredQueue()
                queuedEnvelopes.addLast(finalEnvelope)
                _state.update { it.copy(queuedMessages = queuedEnvelopes.size) }
                persistSnapshot()
            }
            return
        }

        // Encoded once, and the same Payload goes to every connected peer; a failure on one peer
        // only sets lastError.
        val payload = Payload.fromBytes(json.encodeToString(MeshEnvelope.serializer(), finalEnvelope).toByteArray(StandardCharsets.UTF_8))
        connected.forEach { peer ->
            connectionsClient.sendPayload(peer.endpointId, payload)
                .addOnFailureListener {
                    setError("Payload send failed for ${peer.endpointName}")
                }
        }
    }

    /**
     * The loop count is fixed at the starting size, so an envelope re-appended by a failure
     * listener is not retried in this pass. Example: three queued, one send fails later, and the
     * queue ends with one envelope for the next connection.
     */
    internal suspend fun flushQueueTo(endpointId: String) {
        trimExpiredQueue()
        repeat(queuedEnvelopes.size) {
            val envelope = queuedEnvelopes.pollFirst() ?: return@repeat
            val payload = Payload.fromBytes(json.encodeToString(MeshEnvelope.serializer(), envelope).toByteArray(StandardCharsets.UTF_8))
            // A failed send queues the envelope again for the next connection.
            connectionsClient.sendPayload(endpointId, payload).addOnFailureListener {
                queuedEnvelopes.addLast(envelope)
                _state.update { it.copy(queuedMessages = queuedEnvelopes.size) }
                persistSnapshot()
            }
        }
        // Counted right after polling, before any failure listener has had a chance to re-add
        // envelopes.
        _state.update { it.copy(queuedMessages = queuedEnvelopes.size) }
        persistSnapshot()
    }

    internal fun relayEnvelope(envelope: MeshEnvelope, exceptEndpointId: String) {
        // Packets are relayed at most three hops
        if (envelope.hopCount >= 3 || envelope.isExpired()) return

        // The endpoint the packet came from is excluded so it is not sent straight back.
        val relayTargets = connectedEndpoints.values.filter { it.connectionState == "connected" && it.endpointId != exceptEndpointId }
        if (relayTargets.isEmpty()) return

        // hopCount grows by one per forward: the origin sends 0, the third forwarder sends 3, and
        // a device receiving 3 stops.
        val relayed = envelope.copy(hopCount = envelope.hopCount + 1)
        val payload = Payload.fromBytes(json.encodeToString(MeshEnvelope.serializer(), relayed).toByteArray(StandardCharsets.UTF_8))

        relayTargets.forEach { peer ->
            connectionsClient.sendPayload(peer.endpointId, payload)
                .addOnFailureListener {
                    setError("Relay failed for ${peer.endpointName}")
                }
        }
    }

    /**
     * An unknown room is created from the message. distinctBy keeps the first copy, so a message
     * already held wins over a new one with the same id; takeLast keeps the newest 50, so a 51st
     * drops the oldest.
     */
    internal fun appendMessage(message: MeshMessage) {
        ensureRoomExists(message.roomId, message.roomName)
        _state.update {
            it.copy(
                messages = (it.messages + message).distinctBy { current -> current.id }.takeLast(50),
            )
        }
        persistSnapshot()
    }

    /**
     * Run before queueing and before flushing so stale envelopes neither take space nor get sent.
     */
    private fun trimExpiredQueue() {
        queuedEnvelopes.removeIf { it.isExpired() }
    }

    /**
     * peers is a copy of the map's values, so each change to connectedEndpoints has to call this
     * to reach the UI.
     */
    internal fun publishPeers() {
        _state.update {
            it.copy(peers = connectedEndpoints.values.toList())
        }
    }

    /**
     * Only the latest error is kept; startLocalModeInline resets it to null.
     */
    internal fun setError(message: String) {
        _state.update {
            it.copy(lastError = message)
        }
    }

    /**
     * Needs both connectivity and a server session; each eligible envelope id is uploaded once. On
     * failure the id is removed, so a later copy of the same envelope can try again.
     */
    internal fun bridgeEnvelopeToGateway(envelope: MeshEnvelope) {
        if (!connectivityMonitor.isOnline.value || !hasServerSessionUnsafe()) return
        if (!gatewayEligible(envelope) || !gatewayDeliveredEnvelopeIds.add(envelope.id)) return

        scope.launch {
            val descriptor = gatewayDescriptor(envelope)
            // Incident ids starting with local- are sent as null, and when no target circle is
            // set, any room id other than the default room is used as the target circle.
            val request = RelayPacketRequest(
                packetId = envelope.id,
                incidentId = envelope.incidentId?.takeIf { !it.startsWith("local-") },
                envelopeType = descriptor.envelopeType,
                priority = descriptor.priority,
                ttlSeconds = envelope.ttlSeconds,
                payloadCiphertext = encodeEnvelopePayload(envelope),
                senderUserId = envelope.senderUserId,
                senderDeviceId = envelope.senderDeviceId,
                targetCircleId = envelope.targetCircleId ?: envelope.roomId.takeIf { it != DEFAULT_MESH_ROOM_ID },
                targetUserIds = envelope.targetUserIds,
                contentHash = envelope.encryptedPayload?.contentHash,
                gatewayReached = true,
                recipientClass = descriptor.recipientClass,
                gatewayDeviceId = currentDeviceIdUnsafe(),
            )
            // Any exception from the API call takes the failure branch.
            runCatching {
                api.ingestRelayPacket(request)
            }.onSuccess {
                // On success the user is notified, an ACK goes out over the mesh, and the snapshot
                // is saved so the delivered id survives a restart.
                notificationDispatcher.notifyLocalEvent(
                    deliveryKey = "gateway:${envelope.id}",
                    category = PulseNotificationCategory.SYNC,
                    title = "Gateway erreicht",
                    body = "${descriptor.label} wurde an das Server-Gateway uebergeben.",
                )
                broadcastGatewayAck(envelope, descriptor.label)
                persistSnapshot()
            }.onFailure {
                gatewayDeliveredEnvelopeIds.remove(envelope.id)
                setError("Gateway relay failed for mesh packet")
                notificationDispatcher.notifyLocalEvent(
                    deliveryKey = "gateway-failed:${envelope.id}",
                    category = PulseNotificationCategory.SYNC,
                    title = "Gateway-Weiterleitung fehlgeschlagen",
                    body = "PulseNoir konnte ein Mesh-Paket noch nicht an den Server uebergeben.",
                )
            }
        }
    }

    /**
     * Envelopes from the current user id are skipped; the rest are handed to
     * NotifyForIncomingEnvelopeAction on IO.
     */
    internal fun notifyForIncomingEnvelope(envelope: MeshEnvelope) {
        if (envelope.senderUserId == currentUserIdUnsafe()) return

        scope.launch {
            NotifyForIncomingEnvelopeAction(envelope, this@NearbyMeshController).notify()
        }
    }

    /**
     * The delivery key is built from the envelope id.
     */
    private fun notifyForIncomingEnvelopeInline(envelope: MeshEnvelope) {
        if (envelope.senderUserId == currentUserIdUnsafe()) return

        scope.launch {
            notificationDispatcher.notifyLocalEvent(
                deliveryKey = "mesh:${envelope.id}",
                category = PulseNotificationCategory.SYNC,
                title = envelope.senderLabel,
                body = envelope.body,
            )
        }
    }

    /**
     * Only these five types are uploaded; HELLO and ACK are not, so a gateway acknowledgement is
     * never itself sent to the gateway.
     */
    private fun gatewayEligible(envelope: MeshEnvelope): Boolean {
        return envelope.type == MeshMessageType.SOS ||
            envelope.type == MeshMessageType.STATUS ||
            envelope.type == MeshMessageType.CHAT ||
            envelope.type == MeshMessageType.FRIEND_CONTEXT ||
            envelope.type == MeshMessageType.CIRCLE_CONTEXT
    }

    /**
     * Maps an envelope type to its server fields. A STATUS body starting with JOURNEY_STATUS: goes
     * to LOCAL_GROUP, any other STATUS to CONTACTS. The else branch covers types that
     * gatewayEligible already rejects.
     */
    private fun gatewayDescriptor(envelope: MeshEnvelope): GatewayDescriptor {
        return when (envelope.type) {
            MeshMessageType.SOS -> GatewayDescriptor(
                envelopeType = "SOS",
                priority = "CRITICAL",
                recipientClass = "CONTACTS",
                label = "SOS",
            )
            MeshMessageType.STATUS -> GatewayDescriptor(
                envelopeType = "STATUS",
                priority = "MEDIUM",
                recipientClass = if (envelope.body.startsWith("JOURNEY_STATUS:")) "LOCAL_GROUP" else "CONTACTS",
                label = if (envelope.body.startsWith("JOURNEY_STATUS:")) "Journey-Status" else "Status",
            )
            MeshMessageType.CHAT -> GatewayDescriptor(
                envelopeType = "CHAT",
                priority = "LOW",
                recipientClass = "GLOBAL",
                label = "Chat",
            )
            MeshMessageType.FRIEND_CONTEXT -> GatewayDescriptor(
                envelopeType = "CONTEXT",
                priority = "MEDIUM",
                recipientClass = "CONTACTS",
                label = "Freunde-Kontext",
            )
            MeshMessageType.CIRCLE_CONTEXT -> GatewayDescriptor(
                envelopeType = "CONTEXT",
                priority = "MEDIUM",
                recipientClass = "LOCAL_GROUP",
                label = "Circle-Kontext",
            )
            else -> GatewayDescriptor(
                envelopeType = "STATUS",
                priority = "LOW",
                recipientClass = "LOCAL_GROUP",
                label = "Mesh",
            )
        }
    }

    /**
     * The ACK reuses the original room and incident and names the original id in ackForMessageId;
     * it is not queued, and secureEnvelope leaves ACKs in plaintext.
     */
    private fun broadcastGatewayAck(envelope: MeshEnvelope, relayLabel: String) {
        scope.launch {
            sendEnvelope(
                MeshEnvelope(
                    id = UUID.randomUUID().toString(),
                    type = MeshMessageType.ACK,
                    senderUserId = currentUserId(),
                    senderDeviceId = currentDeviceId(),
                    senderLabel = currentDisplayName(),
                    body = "$relayLabel an Server-Gateway uebergeben",
                    roomId = envelope.roomId,
                    roomName = envelope.roomName,
                    incidentId = envelope.incidentId,
                    ackForMessageId = envelope.id,
                    createdAt = Instant.now().toString(),
                    ttlSeconds = 900,
                ),
                queueWhenDisconnected = false,
            )
        }
    }

    /**
     * Encrypted envelopes upload only the EncryptedPayload JSON; plaintext ones upload the whole
     * envelope as UTF-8 JSON in Base64 without line breaks.
     */
    private fun encodeEnvelopePayload(envelope: MeshEnvelope): String {
        val encrypted = envelope.encryptedPayload
        if (encrypted != null) {
            return json.encodeToString(EncryptedPayload.serializer(), encrypted)
        }
        return Base64.encodeToString(
            json.encodeToString(MeshEnvelope.serializer(), envelope).toByteArray(StandardCharsets.UTF_8),
            Base64.NO_WRAP,
        )
    }

    /**
     * runBlocking blocks the calling thread until the session store answers.
     */
    private fun hasServerSessionUnsafe(): Boolean {
        return runBlocking { sessionStore.snapshot().hasServerSession }
    }

    internal fun currentUserIdUnsafe(): String {
        return runBlocking { currentUserId() }
    }

    /**
     * Falls back to a fixed name when the session has no pseudonym; the user and device ids below
     * fall back to fixed anonymous values the same way.
     */
    internal suspend fun currentDisplayName(): String {
        return sessionStore.snapshot().pseudonym ?: "SOS Noir Android"
    }

    private suspend fun currentUserId(): String {
        return sessionStore.snapshot().userId ?: "anonymous-local-peer"
    }

    private suspend fun currentDeviceId(): String {
        return sessionStore.snapshot().deviceId ?: "anonymous-local-device"
    }

    private fun currentDeviceIdUnsafe(): String {
        return runBlocking { currentDeviceId() }
    }

    /**
     * Fetches or creates the key bundle for the current device id; its public key is what HELLO
     * shares.
     */
    private suspend fun deviceBundle(): DeviceKeyBundle {
        return cryptoStore.getOrCreateDeviceBundle(currentDeviceId())
    }

    /**
     * Returns the envelope unchanged for HELLO and ACK, or when no recipient keys are known.
     * Otherwise the content fields are encoded as MeshContent JSON, encrypted for all recipients,
     * and cleared from the envelope, while id, type, sender, room id, incident id, hop count and
     * TTL stay readable.
     */
    private suspend fun secureEnvelope(envelope: MeshEnvelope): MeshEnvelope {
        if (envelope.type == MeshMessageType.HELLO || envelope.type == MeshMessageType.ACK) {
            return envelope
        }

        val recipients = recipientPublicKeys(envelope)
        if (recipients.isEmpty()) {
            return envelope
        }

        val encryptedPayload = cryptoStore.encryptForRecipients(
            deviceId = currentDeviceId(),
            recipientPublicKeys = recipients,
            plaintext = json.encodeToString(
                MeshContent.serializer(),
                MeshContent(
                    body = envelope.body,
                    inviteCode = envelope.inviteCode,
                    roomName = envelope.roomName,
                    location = envelope.location,
                    ackForMessageId = envelope.ackForMessageId,
                ),
            ),
        )

        // The plaintext body and room name are replaced by a placeholder, and the invite code
        // dropped, once the content is encrypted
        return envelope.copy(
            body = "[encrypted]",
            inviteCode = null,
            roomName = "[encrypted]",
            location = null,
            ackForMessageId = null,
            encryptedPayload = encryptedPayload,
        )
    }

    /**
     * Trusted devices from the offline profile come first, CHAT then adds global chat devices, and
     * every type adds keys learned from HELLO. putIfAbsent keeps the first key seen for a device
     * id, so a trusted key wins over a HELLO key for the same id.
     */
    private suspend fun recipientPublicKeys(envelope: MeshEnvelope): Map<String, String> {
        val me = offlineStore.snapshot().me
        val trusted = me?.trustedDevices
            ?.filter { it.id != currentDeviceId() && !it.publicKey.isNullOrBlank() }
            .orEmpty()
        val recipients = linkedMapOf<String, String>()

        trusted.forEach { device ->
            recipients[device.id] = device.publicKey
        }

        when (envelope.type) {
            MeshMessageType.CHAT -> {
                me?.globalChatDevices
                    ?.filter { it.id != currentDeviceId() && !it.publicKey.isNullOrBlank() }
                    ?.forEach { device ->
                        recipients.putIfAbsent(device.id, device.publicKey)
                    }
                peerPublicKeys.forEach { (deviceId, publicKey) ->
                    recipients.putIfAbsent(deviceId, publicKey)
                }
            }

            else -> {
                peerPublicKeys.forEach { (deviceId, publicKey) ->
                    recipients.putIfAbsent(deviceId, publicKey)
                }
            }
        }

        return recipients
    }

    /**
     * Null when there is nothing to decrypt, when decryptForDevice gives null, or when the
     * plaintext is not valid MeshContent JSON.
     */
    internal fun decryptMeshContent(envelope: MeshEnvelope): MeshContent? {
        val encrypted = envelope.encryptedPayload ?: return null
        val plaintext = runBlocking {
            cryptoStore.decryptForDevice(currentDeviceId(), encrypted)
        } ?: return null

        return runCatching {
            json.decodeFromString(MeshContent.serializer(), plaintext)
        }.getOrNull()
    }

    /**
     * An active room id that no longer matches a room falls back to the default room. Expired
     * queued envelopes are dropped, and ids of stored messages and queued envelopes are marked
     * seen so copies coming back over the mesh are ignored.
     */
    private suspend fun restorePersistedSnapshot() {
        val persisted = meshLocalStore.snapshot()
        val rooms = normalizeRooms(persisted.rooms)
        val activeRoomId = persisted.activeRoomId
            ?.takeIf { requested -> rooms.any { it.id == requested } }
            ?: DEFAULT_MESH_ROOM_ID

        queuedEnvelopes.clear()
        queuedEnvelopes.addAll(
            persisted.queuedEnvelopes.filterNot { envelope ->
                envelope.isExpired()
            },
        )

        seenMessageIds.clear()
        seenMessageIds.addAll(persisted.messages.map { it.id })
        seenMessageIds.addAll(queuedEnvelopes.map { it.id })

        gatewayDeliveredEnvelopeIds.clear()
        gatewayDeliveredEnvelopeIds.addAll(persisted.gatewayDeliveredEnvelopeIds)

        _state.update {
            it.copy(
                rooms = rooms,
                activeRoomId = activeRoomId,
                messages = persisted.messages.takeLast(50),
                queuedMessages = queuedEnvelopes.size,
            )
        }
    }

    /**
     * State is read when the coroutine runs, not when this is called, so each write stores the
     * latest state; stored gateway ids are limited to the newest 200.
     */
    private fun persistSnapshot() {
        scope.launch {
            // update keeps what the repository stored beside this state (imported notification ids).
            meshLocalStore.update { stored ->
                stored.copy(
                    rooms = _state.value.rooms,
                    activeRoomId = _state.value.activeRoomId,
                    messages = _state.value.messages.takeLast(50),
                    queuedEnvelopes = queuedEnvelopes.toList(),
                    gatewayDeliveredEnvelopeIds = gatewayDeliveredEnvelopeIds.toList().takeLast(200),
                )
            }
        }
    }

    /**
     * Adds an unknown room or renames a known one whose name differs. The default room cannot be
     * renamed: normalizeRooms puts the built default first, and distinctBy drops the renamed copy.
     */
    private fun ensureRoomExists(roomId: String, roomName: String) {
        _state.update { state ->
            val existing = state.rooms.firstOrNull { it.id == roomId }
            if (existing == null) {
                val nextRoom = MeshRoom(
                    id = roomId,
                    name = roomName,
                    createdAt = Instant.now().toString(),
                )
                state.copy(rooms = normalizeRooms(state.rooms + nextRoom))
            } else {
                state.copy(
                    rooms = normalizeRooms(
                        state.rooms.map { room ->
                            if (room.id == roomId && room.name != roomName) {
                                room.copy(name = roomName)
                            } else {
                                room
                            }
                        },
                    ),
                )
            }
        }
    }

    /**
     * The default room is always first, dated at the epoch, and wins over any stored room with its
     * id; later duplicates of any id are dropped as well.
     */
    private fun normalizeRooms(rooms: List<MeshRoom>): List<MeshRoom> {
        val defaultRoom = MeshRoom(
            id = DEFAULT_MESH_ROOM_ID,
            name = DEFAULT_MESH_ROOM_NAME,
            createdAt = Instant.EPOCH.toString(),
        )
        return (listOf(defaultRoom) + rooms).distinctBy { it.id }
    }

    /**
     * Unknown or null ids give the default room name.
     */
    private fun currentRoomName(roomId: String? = _state.value.activeRoomId): String {
        return _state.value.rooms.firstOrNull { it.id == roomId }?.name ?: DEFAULT_MESH_ROOM_NAME
    }

    /**
     * Expired once createdAt plus ttlSeconds lies in the past, so a TTL of 600 expires ten minutes
     * after creation; an unparsable createdAt never expires.
     */
    internal fun MeshEnvelope.isExpired(): Boolean {
        return runCatching {
            Instant.parse(createdAt).plusSeconds(ttlSeconds.toLong()).isBefore(Instant.now())
        }.getOrDefault(false)
    }

    /**
     * Server fields for one envelope type; label also appears in the gateway notification and the
     * ACK text.
     */
    private data class GatewayDescriptor(
        val envelopeType: String,
        val priority: String,
        val recipientClass: String,
        val label: String,
    )
}
