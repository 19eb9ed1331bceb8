package com.ixlatix.android.data.repository

import com.ixlatix.android.data.local.AppOfflineSnapshot
import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.SessionStore
import com.ixlatix.android.data.local.SyncOperationType
import com.ixlatix.android.data.network.IncidentDetailResponse
import com.ixlatix.android.data.network.NotificationDto
import com.ixlatix.android.data.network.SafetyIncidentListItemDto
import com.ixlatix.android.data.network.UpdateIncidentRequest
import com.ixlatix.android.data.network.VenueCheckInDto
import com.ixlatix.android.data.network.VenueCheckInRequest
import com.ixlatix.android.data.notifications.PulseNotificationCategory
import com.ixlatix.android.data.notifications.PulseNotificationDispatcher
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class NoirRepository(
    private val sessionStore: SessionStore,
    private val offlineStore: AppOfflineStore,
    private val notificationDispatcher: PulseNotificationDispatcher,
    private val json: Json,
) {
    // Applies a cancelled incident to the offline snapshot and queues the cancel request unless skipSync is set.
    private fun cancelIncidentSnapshot(
        response: IncidentDetailResponse,
        skipSync: Boolean,
        incidentId: String,
        request: UpdateIncidentRequest,
        snapshot: AppOfflineSnapshot,
    ): AppOfflineSnapshot {
        val list2 = snapshot.incidents

        return snapshot.copy(
            incidents = replaceIncidentListItem(list2, response.incident.toListItem()),
            notifications = snapshot.notifications.map { notification ->
                if (notification.incidentId == incidentId) {
                    // The status reflects connectivity when the snapshot is rebuilt, not when the
                    // sync actually runs.
                    notification.copy(title = "SOS zurueckgenommen", message = "Der Vorfall wurde lokal beendet und wird synchronisiert.", status = if (isOnline()) "syncing" else "pending sync")
                } else {
                    notification
                }
            },
            lastIncidentDetail = response,
            syncOperations = if (skipSync) snapshot.syncOperations else snapshot.syncOperations + createOperation(SyncOperationType.CANCEL_INCIDENT, incidentId, json.encodeToString<UpdateIncidentRequest>(request)),
        )
    }

    suspend fun listIncidents(): List<SafetyIncidentListItemDto> {
        // Refreshes first so the returned list reflects the latest stored snapshot.
        refreshLocalState()
        return offlineStore.snapshot().incidents
    }

    suspend fun listNotifications(): List<NotificationDto> {
        refreshLocalState()
        return offlineStore.snapshot().notifications
    }

    suspend fun acknowledgeNotification(notificationId: String): NotificationDto {
        val updatedSnapshot = offlineStore.update { snapshot ->
            snapshot.copy(
                notifications = snapshot.notifications.map { entry ->
                    if (entry.id == notificationId) entry.copy(status = "ACKNOWLEDGED") else entry
                },
                syncOperations = if (notificationId.startsWith("local-")) snapshot.syncOperations else snapshot.syncOperations + createOperation(
                    type = SyncOperationType.ACK_NOTIFICATION,
                    entityId = notificationId,
                    payload = notificationId,
                ),
            )
        }
        // Throws NoSuchElementException if no notification has this id, after the update has
        // already run.
        val notification = updatedSnapshot.notifications.first { entry -> entry.id == notificationId }
        syncPending()
        return notification
    }

    suspend fun checkInVenue(venueSessionId: String): VenueCheckInDto {
        val request = VenueCheckInRequest(venueSessionId = venueSessionId)
        val response = VenueCheckInDto(
            id = localId("venue-checkin"),
            qrCode = "pending-${venueSessionId.take(8)}",
            venueSessionId = venueSessionId,
            label = "Pending venue sync",
        )

        // The check-in operation is queued before syncPending runs, so that call can pick it up.
        offlineStore.update { snapshot ->
            snapshot.copy(
                lastVenueCheckIn = response,
                syncOperations = snapshot.syncOperations + createOperation(
                    type = SyncOperationType.CHECK_IN_VENUE,
                    entityId = response.id,
                    payload = json.encodeToString(request),
                ),
            )
        }
        syncPending()
        notificationDispatcher.notifyLocalEvent(
            eventId = "venue:${response.id}",
            category = PulseNotificationCategory.VENUE,
            title = "Venue Check-in",
            message = "Dein Check-in wurde gespeichert.",
        )

        // Returns whatever lastVenueCheckIn holds after syncPending, and falls back to the local
        // placeholder only when it is null.
        return offlineStore.snapshot().lastVenueCheckIn ?: response
    }

    suspend fun clearSession() {
        sessionStore.clear()
        // Replacing the snapshot with defaults also drops any sync operations still queued.
        offlineStore.save(AppOfflineSnapshot())
    }
}
