/*
 * Parses each bytes payload as a JSON MeshEnvelope and drops it if it is expired or its id has
 * already been seen. Envelopes that carry an encrypted payload but cannot be decrypted are bridged
 * and relayed unchanged. All others have their decrypted fields merged in, are stored as a
 * MeshMessage and raise a notification. HELLO envelopes additionally record the sender's key and
 * label. Envelopes from other users go to the gateway, and the raw envelope is relayed to every
 * endpoint except the one it came from.
 */
package com.ixlatix.android.data.mesh

import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import java.nio.charset.StandardCharsets
import java.time.Instant

internal class MeshPayloadCallback(
    private val controller: NearbyMeshController
) : PayloadCallback() {
    override fun onPayloadReceived(endpointId: String, payload: Payload) {
        // Payloads without bytes, such as files or streams, yield null here and are ignored
        // silently.
        val bytes = payload.asBytes() ?: return
        runCatching {
            controller.json.decodeFromString(MeshEnvelope.serializer(), bytes.toString(StandardCharsets.UTF_8))
        }.onSuccess { rawEnvelope ->
            if (with(controller) { rawEnvelope.isExpired() } || !controller.seenMessageIds.add(rawEnvelope.id)) {
                return
            }
            
            // Decrypt body if encrypted
            val decoded = runCatching { controller.decryptMeshContent(rawEnvelope) }.getOrNull()
            if (decoded == null && rawEnvelope.encryptedPayload != null) {
                // Encrypted but could not decrypt (not for this device): passed on as received
                if (rawEnvelope.senderUserId != controller.currentUserIdUnsafe()) {
                    controller.bridgeEnvelopeToGateway(rawEnvelope)
                }
                controller.relayEnvelope(rawEnvelope, exceptEndpointId = endpointId)
                return
            }

            val envelope = if (decoded != null) {
                rawEnvelope.copy(
                    body = decoded.body,
                    inviteCode = decoded.inviteCode,
                    roomName = decoded.roomName,
                    location = decoded.location,
                    ackForMessageId = decoded.ackForMessageId
                )
            } else {
                rawEnvelope
            }
            
            controller.appendMessage(
                MeshMessage(
                    id = envelope.id,
                    senderUserId = envelope.senderUserId,
                    senderLabel = envelope.senderLabel,
                    type = envelope.type,
                    body = envelope.body,
                    inviteCode = envelope.inviteCode,
                    roomId = envelope.roomId,
                    roomName = envelope.roomName,
                    incidentId = envelope.incidentId,
                    location = envelope.location,
                    ackForMessageId = envelope.ackForMessageId,
                    relayed = envelope.hopCount > 0,
                    sentAt = envelope.createdAt,
                    receivedAt = Instant.now().toString()
                )
            )
            controller.notifyForIncomingEnvelope(envelope)
            
            // HELLO:<public key>
            if (envelope.type == MeshMessageType.HELLO) {
                // For "HELLO:abc" the key is "abc". For "HELLO:" the remainder is blank, becomes
                // null, and no key is stored. A body without the prefix is kept whole.
                val keyBase64 = envelope.body.removePrefix("HELLO:").ifBlank { null }
                if (keyBase64 != null) {
                    // Keys are indexed by senderDeviceId, not endpoint id, so a later HELLO from
                    // the same device overwrites the earlier key.
                    controller.peerPublicKeys[envelope.senderDeviceId] = keyBase64
                }
                controller.connectedEndpoints[endpointId]?.let { peer ->
                    controller.connectedEndpoints[endpointId] = peer.copy(endpointName = envelope.senderLabel)
                    controller.publishPeers()
                }
            }
            // Bridge envelopes from other users to the gateway
            if (envelope.senderUserId != controller.currentUserIdUnsafe()) {
                controller.bridgeEnvelopeToGateway(envelope)
            }
            // The raw envelope is relayed, so peers receive the encrypted form rather than the
            // decrypted fields.
            controller.relayEnvelope(rawEnvelope, exceptEndpointId = endpointId)
        }.onFailure {
            // Only the JSON decode is inside runCatching. Exceptions thrown in the onSuccess block
            // are not caught here and propagate.
            controller.setError("Failed to decode nearby payload")
        }
    }

    /**
     * Transfer progress is ignored, because bytes payloads are handled whole in onPayloadReceived.
     */
    override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
}
