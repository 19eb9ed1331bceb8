package com.ixlatix.android.data.repository

import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.SessionSnapshot
import com.ixlatix.android.data.local.SessionStore
import com.ixlatix.android.data.local.SyncOperation
import com.ixlatix.android.data.local.SyncOperationType
import com.ixlatix.android.data.local.SyncStatus
import com.ixlatix.android.data.mesh.MeshLocalStore
import com.ixlatix.android.data.network.AuthRegisterResponse
import com.ixlatix.android.data.network.CircleDto
import com.ixlatix.android.data.network.IncidentDetailResponse
import com.ixlatix.android.data.network.MeResponse
import com.ixlatix.android.data.network.NotificationDto
import com.ixlatix.android.data.network.SafetyIncidentListItemDto
import com.ixlatix.android.data.network.TrustedContactDto

class NoirRepository(
    private val sessionStore: SessionStore,
    private val offlineStore: AppOfflineStore,
    private val meshLocalStore: MeshLocalStore,
) {
    private suspend fun persistRegisterResponse(response: AuthRegisterResponse) {
        sessionStore.save(
            SessionSnapshot(
                accessToken = response.session.accessToken,
                refreshToken = response.session.refreshToken,
                deviceId = response.device.id,
                userId = response.user.id,
                pseudonym = response.user.pseudonym,
            ),
        )
        offlineStore.update { snapshot ->
            snapshot.copy(me = mergeMe(response.toMeResponse(), snapshot.me))
        }
    }

    private suspend fun replaceIncidentSync(localId: String, detail: IncidentDetailResponse) {
        offlineStore.update { snapshot ->
            snapshot.copy(
                incidents = (snapshot.incidents.filterNot { it.id == localId } + detail.incident.toListItem())
                    .distinctBy { it.id }
                    .takeLast(30),
                incidentDetail = detail,
            )
        }
    }

    private suspend fun markOperation(id: String, status: SyncStatus, retryCount: Int) {
        offlineStore.update { snapshot ->
            snapshot.copy(
                syncOperations = snapshot.syncOperations.map {
                    // retryCount is replaced, not incremented, and nothing changes if no operation
                    // has this id.
                    if (it.id == id) it.copy(status = status, retryCount = retryCount) else it
                },
            )
        }
    }

    private suspend fun removeOperation(id: String) {
        offlineStore.update { snapshot ->
            snapshot.copy(syncOperations = snapshot.syncOperations.filterNot { it.id == id })
        }
    }

    private fun createOperation(type: SyncOperationType, entityId: String, payload: String): SyncOperation =
        SyncOperation(
            id = localId("sync"),
            type = type,
            entityId = entityId,
            payload = payload,
            createdAt = now(),
        )

    private fun mergeMe(server: MeResponse, local: MeResponse?): MeResponse {
        // With no local copy there is nothing pending to keep, so the server copy is used
        // unchanged.
        if (local == null) {
            return server
        }
        // Only contacts and circles not yet confirmed by the server are kept from the local copy.
        val pendingContacts = local.contacts.filter {
            // Case-insensitive substring match, so a status such as "pending_invite" also counts
            // as pending.
            it.relationshipStatus.contains("PENDING", ignoreCase = true) ||
                it.relationshipStatus.contains("LOCAL", ignoreCase = true)
        }
        val pendingCircles = local.circles.filter {
            it.status.contains("PENDING", ignoreCase = true) ||
                it.status.contains("LOCAL", ignoreCase = true)
        }
        // distinctBy keeps the first entry per id, so a server entry always wins over a local one
        // with the same id.
        return server.copy(
            contacts = mergeContacts(server.contacts, pendingContacts),
            circles = mergeCircles(server.circles, pendingCircles),
            trustedDevices = (server.trustedDevices + local.trustedDevices).distinctBy { it.id },
            globalChatDevices = (server.globalChatDevices + local.globalChatDevices).distinctBy { it.id },
        )
    }

    private fun mergeContacts(
        primary: List<TrustedContactDto>,
        secondary: List<TrustedContactDto>,
    ): List<TrustedContactDto> =
        (primary + secondary).distinctBy { it.id }

    private fun mergeCircles(
        primary: List<CircleDto>,
        secondary: List<CircleDto>,
    ): List<CircleDto> =
        (primary + secondary).distinctBy { it.id }

    private fun replaceCircle(
        circles: List<CircleDto>,
        localId: String,
        replacement: CircleDto,
    ): List<CircleDto> =
        (circles.filterNot { it.id == localId || it.id == replacement.id } + replacement)
            .distinctBy { it.id }
            .takeLast(20)

    private fun mergeIncidents(
        primary: List<SafetyIncidentListItemDto>,
        secondary: List<SafetyIncidentListItemDto>,
    ): List<SafetyIncidentListItemDto> =
        (primary + secondary.filter { it.id.startsWith("local-") })
            .distinctBy { it.id }
            .takeLast(30)

    private fun mergeNotifications(
        primary: List<NotificationDto>,
        secondary: List<NotificationDto>,
    ): List<NotificationDto> =
        (primary + secondary.filter { it.id.startsWith("local-") })
            .distinctBy { it.id }
            .takeLast(30)

    private suspend fun importMeshRelayNotifications(notifications: List<NotificationDto>) {
        val meshNotifications = notifications.filter { it.type == "MESH_RELAY" }
        // Returning here skips the device-id lookup and the mesh store write when there is nothing
        // to apply.
        if (meshNotifications.isEmpty()) {
            return
        }
        val ownDeviceId = currentDeviceId()
        meshLocalStore.update { snapshot -> applyMeshRelayNotifications(meshNotifications, this, ownDeviceId, snapshot) }
    }

}
