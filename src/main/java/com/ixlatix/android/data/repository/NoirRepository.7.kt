package com.ixlatix.android.data.repository

import com.ixlatix.android.data.journey.JourneyLocationPoint
import com.ixlatix.android.data.local.AppOfflineSnapshot
import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.LocalInviteCode
import com.ixlatix.android.data.local.SyncOperationType
import com.ixlatix.android.data.mesh.NearbyMeshController
import com.ixlatix.android.data.network.CircleDetailDto
import com.ixlatix.android.data.network.CircleDto
import com.ixlatix.android.data.network.CircleJoinCodeDto
import com.ixlatix.android.data.network.CreateCircleRequest
import com.ixlatix.android.data.network.JourneySessionDto
import com.ixlatix.android.data.network.MeResponse
import com.ixlatix.android.data.network.StartJourneyRequest
import com.ixlatix.android.data.notifications.PulseNotificationCategory
import com.ixlatix.android.data.notifications.PulseNotificationDispatcher
import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * Writes changes to the offline snapshot first and queues a sync operation for each one that must
 * reach the server.
 */
class NoirRepository(
    private val offlineStore: AppOfflineStore,
    private val json: Json,
    private val meshController: NearbyMeshController? = null,
    private val notificationDispatcher: PulseNotificationDispatcher,
) {
    // Swaps the locally created circle and invite code for the server's versions.
    private fun applyCreatedCircle(
        fallbackMe: MeResponse,
        localCircle: CircleDto,
        detail: CircleDetailDto,
        localCode: LocalInviteCode,
        joinCode: CircleJoinCodeDto,
        snapshot: AppOfflineSnapshot,
    ): AppOfflineSnapshot {
        // Circles are read only from the stored user, so without one the list starts empty rather
        // than taking fallbackMe's circles.
        val me = snapshot.me ?: fallbackMe
        val circles = snapshot.me?.circles ?: emptyList()
        val updatedMe = me.copy(circles = replaceCircle(circles, localCircle.id, detail.circle))
        // The local code is removed by id first, so the server-backed copy replaces it under the
        // same id without leaving a second entry.
        val otherCodes = snapshot.inviteCodes.filter { it.id != localCode.id }
        return snapshot.copy(
            me = updatedMe,
            inviteCodes = upsertInviteCode(
                otherCodes,
                localCode.copy(
                    code = joinCode.code,
                    expiresAt = joinCode.expiresAt,
                    status = joinCode.status.lowercase(Locale.ROOT),
                    circleId = detail.circle.id,
                ),
            ),
        )
    }

    // Stores a circle that is not yet synced and queues its creation.
    internal fun applyPendingCircle(
        fallbackMe: MeResponse,
        localCircle: CircleDto,
        localCode: LocalInviteCode,
        request: CreateCircleRequest,
        snapshot: AppOfflineSnapshot,
    ): AppOfflineSnapshot {
        val me = snapshot.me ?: fallbackMe
        // The request is stored as JSON so the queued CREATE_CIRCLE operation can be sent again
        // later.
        return snapshot.copy(
            me = me.copy(circles = mergeCircles(me.circles, listOf(localCircle))),
            inviteCodes = upsertInviteCode(snapshot.inviteCodes, localCode),
            syncOperations = snapshot.syncOperations + createOperation(
                SyncOperationType.CREATE_CIRCLE,
                entityId = localCircle.id,
                payload = json.encodeToString(CreateCircleRequest.serializer(), request),
            ),
        )
    }

    suspend fun startJourney(
        origin: JourneyLocationPoint,
        destination: JourneyLocationPoint,
        etaMinutes: Int,
        selectedFriendIds: List<String>,
        selectedCircleIds: List<String>,
    ): JourneySessionDto {
        // Only the first selected circle becomes the journey's circle. A blank id is sent as null,
        // but the local journey keeps the raw value.
        val primaryCircleId = selectedCircleIds.firstOrNull()
        val request = StartJourneyRequest(
            currentLabel = origin.label,
            destinationLabel = destination.label,
            etaMinutes = etaMinutes,
            circleId = primaryCircleId?.takeIf { it.isNotBlank() },
        )
        val localJourney = JourneySessionDto(
            id = localId("journey"),
            userId = currentUserId(),
            circleId = primaryCircleId,
            currentLabel = origin.label,
            destinationLabel = destination.label,
            etaMinutes = etaMinutes,
            status = pendingStatusLabel(),
            originLatitude = origin.latitude,
            originLongitude = origin.longitude,
            destinationLatitude = destination.latitude,
            destinationLongitude = destination.longitude,
            notifyFriendIds = selectedFriendIds,
            notifyCircleIds = selectedCircleIds,
        )

        // The journey and its START_JOURNEY operation are saved in one update, so neither is
        // stored without the other.
        offlineStore.update { snapshot ->
            snapshot.copy(
                journeys = replaceJourney(snapshot.journeys, localJourney.id, localJourney),
                syncOperations = snapshot.syncOperations + createOperation(
                    SyncOperationType.START_JOURNEY,
                    entityId = localJourney.id,
                    payload = json.encodeToString(StartJourneyRequest.serializer(), request),
                ),
            )
        }

        // A sync is attempted only after the journey is queued locally, so the start survives a
        // failed sync.
        syncPending()

        notificationDispatcher.notifyLocalEvent(
            eventKey = "journey:${localJourney.id}:started",
            category = PulseNotificationCategory.JOURNEY,
            title = "Heimweg gestartet",
            body = "PulseNoir verfolgt deinen Heimweg nach ${localJourney.destinationLabel}.",
        )
        // Without a mesh controller, no broadcast is sent.
        meshController?.broadcastJourneyStatus(
            journeyId = localJourney.id,
            circleId = localJourney.circleId ?: selectedCircleIds.firstOrNull(),
            destinationLabel = localJourney.destinationLabel,
            status = "STARTED",
        )

        // Returns the stored entry with the local id if one exists, otherwise the journey built
        // here.
        return offlineStore.snapshot().journeys.firstOrNull { it.id == localJourney.id } ?: localJourney
    }
}
