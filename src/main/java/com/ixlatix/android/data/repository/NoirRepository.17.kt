package com.ixlatix.android.data.repository

import com.ixlatix.android.data.crypto.EncryptedPayload
import com.ixlatix.android.data.crypto.PulseCryptoStore
import com.ixlatix.android.data.local.InviteCodeType
import com.ixlatix.android.data.local.LocalInviteCode
import com.ixlatix.android.data.local.SessionStore
import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.mesh.MeshLocalStore
import com.ixlatix.android.data.mesh.MeshMessageType
import com.ixlatix.android.data.mesh.MeshRoom
import com.ixlatix.android.data.network.CircleDto
import com.ixlatix.android.data.network.ConnectivityMonitor
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

class NoirRepository(
    private val sessionStore: SessionStore,
    private val offlineStore: AppOfflineStore,
    private val meshLocalStore: MeshLocalStore,
    private val connectivityMonitor: ConnectivityMonitor,
    private val cryptoStore: PulseCryptoStore,
    private val json: Json,
) {
    /**
     * Session first, then cached profile, then a fixed placeholder, so this never returns null.
     */
    private suspend fun currentUserId(): String = sessionStore.snapshot().userId
        ?: offlineStore.snapshot().me?.user?.id
        ?: "bootstrap-user"

    private suspend fun currentDeviceId(): String = sessionStore.snapshot().deviceId
        ?: offlineStore.snapshot().me?.devices?.firstOrNull()?.id
        ?: "bootstrap-device"

    private suspend fun canUseServerSession(): Boolean {
        // Needs both a server session and connectivity.
        return sessionStore.snapshot().hasServerSession && connectivityMonitor.isOnline.value
    }

    private fun isOnline(): Boolean {
        return connectivityMonitor.isOnline.value
    }

    private fun pendingStatusLabel(): String {
        return if (isOnline()) "syncing" else "pending sync"
    }

    private fun pendingConnectivityLabel(): String {
        return if (isOnline()) "syncing" else "queued"
    }

    private fun localId(prefix: String): String {
        return "local-$prefix-${UUID.randomUUID()}"
    }

    private fun now(): String {
        return Instant.now().toString()
    }

    private fun createLocalInviteCode(
        type: InviteCodeType,
        targetCircleId: String? = null,
        fixedCode: String? = null,
    ): LocalInviteCode {
        val instant = Instant.now()
        return LocalInviteCode(
            id = localId("code"),
            code = fixedCode ?: generateInviteCode(type),
            type = type,
            createdAt = instant.toString(),
            expiresAt = instant.plus(10, ChronoUnit.MINUTES).toString(),
            status = if (type == InviteCodeType.CIRCLE && !isOnline()) {
                "local active"
            } else if (isOnline()) {
                "active"
            } else {
                "pending sync"
            },
            targetCircleId = targetCircleId,
        )
    }

    private fun isInviteCodeExpired(code: LocalInviteCode): Boolean {
        // An unparseable expiresAt counts as not expired rather than failing.
        return runCatching { Instant.parse(code.expiresAt).isBefore(Instant.now()) }.getOrDefault(false)
    }

    private fun localCircleIdForCode(code: String): String {
        // Trimming and uppercasing make " c-ab12cd " and "C-AB12CD" map to the same circle id.
        return "local-circle-${code.trim().uppercase()}"
    }

    private fun generateInviteCode(type: InviteCodeType): String {
        // 32 characters without I, O, 0 or 1, so six draws give 32^6 = 1,073,741,824 possible
        // suffixes.
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom()
        val suffix = buildString {
            repeat(6) {
                append(alphabet[random.nextInt(alphabet.length)])
            }
        }
        val prefix = if (type == InviteCodeType.CIRCLE) "C" else "T"
        return "$prefix-$suffix"
    }

    private fun inferInviteCodeType(code: String): InviteCodeType {
        // Anything not starting with exactly "C-" is treated as TRUST, including lowercase "c-".
        return if (code.startsWith("C-")) InviteCodeType.CIRCLE else InviteCodeType.TRUST
    }

    private fun CircleDto.asList(): List<CircleDto> {
        return listOf(this)
    }

    private suspend fun resolveFriendLabelForCode(code: String): String {
        // Scans from the end so the last matching message in list order supplies the label.
        return meshLocalStore.snapshot().messages
            .asReversed()
            .firstOrNull { it.type == MeshMessageType.FRIEND_CONTEXT && it.inviteCode == code }
            ?.senderLabel
            ?: "Lokaler Freund ${code.takeLast(4)}"
    }

    // Relay notifications carry "MESH:" followed by Base64-encoded JSON.
    private fun decodeMeshRelayNotification(body: String): MeshRelayDownlinkPayload? {
        if (!body.startsWith("MESH:")) {
            return null
        }
        // Invalid Base64 or JSON yields null instead of throwing.
        return runCatching {
            val decoded = Base64.getDecoder().decode(body.removePrefix("MESH:"))
            json.decodeFromString(MeshRelayDownlinkPayload.serializer(), decoded.decodeToString())
        }.getOrNull()
    }

    private fun decodeMeshRelayContent(ciphertext: String, deviceId: String): MeshRelayContent? {
        val encrypted = runCatching { json.decodeFromString(EncryptedPayload.serializer(), ciphertext) }.getOrNull() ?: return null
        val decrypted = runCatching {
            // Blocks the calling thread until decryption finishes. Bad JSON, failed decryption or
            // bad content all yield null.
            runBlocking { cryptoStore.decryptForDevice(deviceId, encrypted) }
        }.getOrNull() ?: return null
        return runCatching { json.decodeFromString(MeshRelayContent.serializer(), decrypted) }.getOrNull()
    }

    private fun normalizeMeshRooms(rooms: List<MeshRoom>, roomId: String, roomName: String): List<MeshRoom> {
        val updated = if (rooms.any { it.id == roomId }) {
            rooms.map { room ->
                if (room.id == roomId && room.name != roomName) room.copy(name = roomName) else room
            }
        } else {
            rooms + MeshRoom(id = roomId, name = roomName, updatedAt = now())
        }
        // distinctBy keeps the first room per id, and takeLast(20) then drops from the front, so a
        // newly appended room always survives the cap.
        return updated.distinctBy { it.id }.takeLast(20)
    }
}
