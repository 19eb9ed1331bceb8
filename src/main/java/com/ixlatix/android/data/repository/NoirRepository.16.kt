package com.ixlatix.android.data.repository

import com.ixlatix.android.data.local.LocalInviteCode
import com.ixlatix.android.data.local.SessionStore
import com.ixlatix.android.data.mesh.MeshMessage
import com.ixlatix.android.data.mesh.MeshMessageType
import com.ixlatix.android.data.mesh.MeshSnapshot
import com.ixlatix.android.data.mesh.NearbyMeshController
import com.ixlatix.android.data.network.AuthRegisterResponse
import com.ixlatix.android.data.network.DeviceDto
import com.ixlatix.android.data.network.IncidentDetailResponse
import com.ixlatix.android.data.network.JourneySessionDto
import com.ixlatix.android.data.network.MeResponse
import com.ixlatix.android.data.network.NotificationDto
import com.ixlatix.android.data.network.SafetyIncidentDto
import com.ixlatix.android.data.network.SafetyIncidentListItemDto
import com.ixlatix.android.data.network.UserDto

class NoirRepository(
    private val sessionStore: SessionStore,
    private val meshController: NearbyMeshController?,
) {

    // Folds relay notifications that have not been imported yet into the mesh snapshot.
    private fun applyMeshRelayNotifications(
        snapshot: MeshSnapshot,
        notifications: List<NotificationDto>,
        deviceId: String,
    ): MeshSnapshot {
        var current = snapshot
        for (notification in notifications) {
            // Notifications already folded in are skipped, but only the last 300 ids are kept, so
            // the check only covers that window.
            if (current.importedNotificationIds.contains(notification.id)) continue
            // Notifications that fail to decode are not recorded as imported, so they are tried
            // again on the next pass.
            val payload = decodeMeshRelayNotification(notification.body) ?: continue
            val content = decodeMeshRelayContent(payload.payloadCiphertext, deviceId) ?: continue
            val type = when (payload.envelopeType.uppercase()) {
                "SOS" -> MeshMessageType.SOS
                "CHAT" -> MeshMessageType.CHAT
                "CONTEXT" -> if ((content.inviteCode ?: "").startsWith("C-")) {
                    MeshMessageType.CIRCLE_CONTEXT
                } else {
                    MeshMessageType.FRIEND_CONTEXT
                }
                else -> MeshMessageType.STATUS
            }
            val targetCircleId = payload.targetCircleId ?: payload.roomId ?: "server-room"
            val roomName = content.roomName ?: payload.roomName ?: "Server Sync"
            // The "server-" id makes a repeated import of the same notification collapse in
            // distinctBy below.
            val importedMessage = MeshMessage(
                id = "server-${notification.id}",
                senderId = payload.senderUserId ?: "server-relay",
                senderName = "PulseNoir Sync",
                type = type,
                body = content.body,
                inviteCode = content.inviteCode,
                targetCircleId = targetCircleId,
                targetCircleName = roomName,
                lastKnownLocation = content.location,
                sourcePacketId = if (payload.envelopeType == "SOS") payload.packetId else null,
                ackForMessageId = content.ackForMessageId,
                fromRelay = true,
                createdAt = payload.packetCreatedAt.ifBlank { notification.createdAt ?: now() },
                receivedAt = notification.createdAt ?: now(),
            )
            // distinctBy keeps the first entry, so an existing message with the same id wins over
            // the new one; only the newest 80 messages stay.
            current = current.copy(
                rooms = normalizeMeshRooms(current.rooms, targetCircleId, roomName),
                messages = (current.messages + importedMessage)
                    .distinctBy { it.id }
                    .takeLast(80),
                importedNotificationIds = (current.importedNotificationIds + notification.id)
                    .distinct()
                    .takeLast(300),
            )
            // The body is split into at most three parts, so the label may hold colons:
            // "JOURNEY_STATUS:END:Home: park" gives action "END" and label "Home: park". Without
            // an action, "UPDATE" is used.
            if (type == MeshMessageType.STATUS && content.body.startsWith("JOURNEY_STATUS:")) {
                val parts = content.body.split(":", limit = 3)
                val action = parts.getOrNull(1) ?: "UPDATE"
                val journeyLabel = parts.getOrNull(2) ?: roomName
                // The "server-room" and "general" placeholder rooms are sent as no target circle.
                meshController?.broadcastJourneyStatus(
                    payload.packetId,
                    targetCircleId.takeIf { it != "server-room" && it != "general" },
                    journeyLabel,
                    action,
                )
            }
        }
        return current
    }

    private fun upsertInviteCode(
        inviteCodes: List<LocalInviteCode>,
        inviteCode: LocalInviteCode,
    ): List<LocalInviteCode> {
        // The old entry is removed and the new one appended, so an updated code moves to the end
        // and survives the cap of the newest 20.
        return (inviteCodes.filterNot { it.id == inviteCode.id } + inviteCode)
            .distinctBy { it.id }
            .takeLast(20)
    }

    private fun replaceIncidentListItem(
        incidents: List<SafetyIncidentListItemDto>,
        incident: SafetyIncidentListItemDto,
    ): List<SafetyIncidentListItemDto> {
        // Same upsert rule as invite codes, keeping the newest 30.
        return (incidents.filterNot { it.id == incident.id } + incident)
            .distinctBy { it.id }
            .takeLast(30)
    }

    /**
     * previousId may differ from journey.id, so a journey can be replaced under a new id.
     */
    private fun replaceJourney(
        journeys: List<JourneySessionDto>,
        previousId: String,
        journey: JourneySessionDto,
    ): List<JourneySessionDto> {
        val previous = journeys.firstOrNull { it.id == previousId }
        val merged = if (previous == null) {
            journey
        } else {
            // Null coordinates and empty id lists in the new journey keep the previous values
            // instead of wiping them.
            journey.copy(
                originLatitude = journey.originLatitude ?: previous.originLatitude,
                originLongitude = journey.originLongitude ?: previous.originLongitude,
                destinationLatitude = journey.destinationLatitude ?: previous.destinationLatitude,
                destinationLongitude = journey.destinationLongitude ?: previous.destinationLongitude,
                friendUserIds = journey.friendUserIds.ifEmpty { previous.friendUserIds },
                selectedCircleIds = journey.selectedCircleIds.ifEmpty { previous.selectedCircleIds },
            )
        }
        return (journeys.filterNot { it.id == previousId } + merged)
            .distinctBy { it.id }
            .takeLast(20)
    }

    private suspend fun localIncidentDetail(
        status: String,
        severity: String,
        location: String,
        connectivityStage: String,
        nextAction: String,
        nextUserAction: String,
        localOnly: Boolean = false,
    ): IncidentDetailResponse {
        val incident = SafetyIncidentDto(
            id = localId("incident"),
            userId = currentUserId(),
            deviceId = currentDeviceId(),
            status = status,
            severity = severity,
            localOnly = localOnly,
            nextAction = nextAction,
            nextUserAction = nextUserAction,
            connectivityStage = connectivityStage,
            lastKnownLocation = location,
        )
        return IncidentDetailResponse(
            incident,
            emptyList(),
            emptyList(),
        )
    }

    private fun SafetyIncidentDto.toListItem(): SafetyIncidentListItemDto {
        return SafetyIncidentListItemDto(
            id = id,
            userId = userId,
            deviceId = deviceId,
            status = status,
            severity = severity,
            localOnly = localOnly,
            nextAction = nextAction,
            nextUserAction = nextUserAction,
            connectivityStage = connectivityStage,
            lastKnownLocation = lastKnownLocation,
        )
    }

    /**
     * Only the registered device is listed; the other lists start empty.
     */
    private fun AuthRegisterResponse.toMeResponse(): MeResponse {
        return MeResponse(
            user,
            listOf(device),
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
        )
    }

    /**
     * Missing ids get fresh local ids that are not saved to the session store here.
     */
    private suspend fun buildFallbackMe(): MeResponse {
        val snapshot = sessionStore.snapshot()
        val userId = snapshot.userId ?: localId("user")
        val deviceId = snapshot.deviceId ?: localId("device")
        return MeResponse(
            user = UserDto(
                id = userId,
                pseudonym = snapshot.pseudonym ?: "SOS Noir",
                emailVerified = false,
            ),
            devices = listOf(
                DeviceDto(
                    id = deviceId,
                    userId = userId,
                    label = "Offline device",
                    publicKey = "pending-public-key",
                ),
            ),
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
        )
    }
}
