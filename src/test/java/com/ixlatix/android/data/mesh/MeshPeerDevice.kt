/*
 * Plays a second mesh device in tests. It advertises on Nearby, accepts every incoming connection
 * and answers each successful connection with a HELLO that carries its RSA public key. It then
 * records every envelope it receives. Each send goes to all connected endpoints at once. When
 * recipient keys are given, the content moves into a hybrid payload: one AES-GCM key wraps the
 * content and is itself wrapped with RSA-OAEP for each recipient. content() reverses this with the
 * private key. The callbacks only run while until() idles the main looper, and tests must call
 * advertise() before waiting for a connection.
 */
package com.ixlatix.android.data.mesh

import android.os.Looper
import com.google.android.gms.nearby.NearbyMedium
import com.google.android.gms.nearby.connection.*
import com.ixlatix.android.data.crypto.EncryptedPayload
import java.security.*
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.*
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.json.Json
import org.robolectric.Shadows.shadowOf

/** Idles the main looper (where the Nearby stand-in delivers) until [condition] holds, for at most 8 s. */
fun until(condition: () -> Boolean) {
    // The deadline is fixed before the first check, so a condition that never holds fails with
    // IllegalStateException after about 8 s instead of hanging.
    val end = System.currentTimeMillis() + 8_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        // Idling runs the tasks posted to the main looper, where the connection and payload
        // callbacks fire; without it the condition could never change.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * A second device on the Nearby stand-in: advertises the app's mesh service, accepts connections, says HELLO
 * with its own RSA key and speaks MeshEnvelope JSON, encrypted as PulseCryptoStore does.
 */
class MeshPeerDevice(val deviceId: String, val label: String = deviceId) {
    val userId = "$deviceId-user"
    val client = NearbyMedium.newClient()
    /**
     * A fresh 2048-bit pair per instance; the private half is used only by content().
     */
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    /**
     * Base64 of the X.509 encoding, the same form encrypt() parses with X509EncodedKeySpec, so one
     * peer's key can be passed to another as a recipient key.
     */
    val publicKey: String = b64(keyPair.public.encoded)
    val received = mutableListOf<MeshEnvelope>()
    /** Device id to public key, from the HELLOs of directly connected devices. */
    val helloKeys = linkedMapOf<String, String>()
    /**
     * Endpoint ids with a successful connection result; send() fans out over this list, so with it
     * empty a send does nothing.
     */
    private val connected = mutableListOf<String>()
    private val json = Json { ignoreUnknownKeys = true }

    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            val envelope = json.decodeFromString(MeshEnvelope.serializer(), payload.asBytes()!!.decodeToString())
            // Only a HELLO at hop 0 came straight from the connected device, so only those fill
            // helloKeys; a later HELLO from the same device id overwrites the key, and relayed
            // HELLOs still land in received.
            if (envelope.type == MeshMessageType.HELLO && envelope.hopCount == 0) helloKeys[envelope.senderDeviceId] = envelope.body.removePrefix("HELLO:")
            received += envelope
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
    }

    private val lifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
            client.acceptConnection(endpointId, payloads)
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            if (!result.status.isSuccess) return
            connected += endpointId
            // Sent through send(), so it reaches every connected endpoint, unencrypted.
            send(envelope(MeshMessageType.HELLO, "HELLO:$publicKey"))
        }

        override fun onDisconnected(endpointId: String) {
            connected -= endpointId
        }
    }

    val isConnected get() = connected.isNotEmpty()

    fun advertise() = apply {
        client.startAdvertising(label, "com.ixlatix.android.mesh", lifecycle, AdvertisingOptions.Builder().build())
    }

    /**
     * Each call gets a fresh random id; defaults put it in the general room at hop 0, stamped now,
     * so an Instant an hour back builds an expired message.
     */
    fun envelope(
        type: MeshMessageType,
        body: String,
        roomId: String = "general",
        roomName: String = "General",
        hopCount: Int = 0,
        createdAt: Instant = Instant.now(),
    ) = MeshEnvelope(
        id = UUID.randomUUID().toString(), type = type, senderUserId = userId, senderDeviceId = deviceId,
        senderLabel = label, body = body, roomId = roomId, roomName = roomName, createdAt = createdAt.toString(),
        hopCount = hopCount,
    )

    /** Sends to every connected endpoint; with [recipients] (device id to public key) the content is encrypted. */
    fun send(envelope: MeshEnvelope, recipients: Map<String, String> = emptyMap()) {
        // The copy replaces only the body with a marker and adds the payload; id, type, room id,
        // room name and hop count stay in clear.
        val out = if (recipients.isEmpty()) envelope else envelope.copy(
            body = "[encrypted]",
            encryptedPayload = encrypt(MeshContent(body = envelope.body, roomName = envelope.roomName), recipients),
        )
        val bytes = json.encodeToString(MeshEnvelope.serializer(), out).toByteArray()
        connected.forEach { client.sendPayload(it, Payload.fromBytes(bytes)) }
    }

    fun content(envelope: MeshEnvelope): MeshContent {
        // Only for envelopes sent with recipients; getValue throws when this device's id has no
        // wrapped key.
        val payload = envelope.encryptedPayload!!
        val rsa = Cipher.getInstance(RSA).apply { init(Cipher.UNWRAP_MODE, keyPair.private) }
        val key = rsa.unwrap(unb64(payload.wrappedKeys.getValue(deviceId)), "AES", Cipher.SECRET_KEY) as SecretKey
        // The IV from the payload and the 128-bit tag length must match what encrypt() used;
        // doFinal rejects altered ciphertext.
        val aes = Cipher.getInstance(AES).apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, unb64(payload.iv))) }
        return json.decodeFromString(MeshContent.serializer(), aes.doFinal(unb64(payload.ciphertext)).decodeToString())
    }

    private fun encrypt(content: MeshContent, recipients: Map<String, String>): EncryptedPayload {
        val plaintext = json.encodeToString(MeshContent.serializer(), content)
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        // No IV is passed, so the cipher picks a random one, read back from aes.iv below.
        val aes = Cipher.getInstance(AES).apply { init(Cipher.ENCRYPT_MODE, key) }
        val ciphertext = aes.doFinal(plaintext.toByteArray())
        // Every recipient wraps the same AES key; the map keeps the recipient ids, which content()
        // looks up by device id.
        val wrapped = recipients.mapValues { (_, publicKey) ->
            val rsaKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(unb64(publicKey)))
            b64(Cipher.getInstance(RSA).apply { init(Cipher.WRAP_MODE, rsaKey) }.wrap(key))
        }
        // SHA-256 of the plaintext JSON as lowercase hex, two characters per byte, 64 in all.
        val hash = MessageDigest.getInstance("SHA-256").digest(plaintext.toByteArray()).joinToString("") { "%02x".format(it) }
        return EncryptedPayload(iv = b64(aes.iv), ciphertext = b64(ciphertext), wrappedKeys = wrapped, contentHash = hash)
    }

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun unb64(text: String) = Base64.getDecoder().decode(text)

    private companion object {
        const val RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
        const val AES = "AES/GCM/NoPadding"
    }
}
