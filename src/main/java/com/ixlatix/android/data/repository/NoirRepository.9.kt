package com.ixlatix.android.data.repository

import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.SyncOperationType
import com.ixlatix.android.data.network.CreateIncidentRequest
import com.ixlatix.android.data.network.IncidentDetailResponse
import com.ixlatix.android.data.network.NotificationDto
import com.ixlatix.android.data.notifications.PulseNotificationCategory
import com.ixlatix.android.data.notifications.PulseNotificationDispatcher
import kotlinx.serialization.json.Json

// Offline-first panic-arming and SOS-triggering flows: the incident is stored locally,
// a sync operation is queued, and a local notification is posted.
class NoirRepository(
    private val offlineStore: AppOfflineStore,
    private val notificationDispatcher: PulseNotificationDispatcher,
    private val json: Json,
) {
    /**
     * Arming is always recorded locally first: the incident and an ARM_PANIC operation are written
     * to the store before any sync is attempted.
     */
    suspend fun armPanic(sessionId: String?, lastKnownLocation: String?): IncidentDetailResponse {
        // Blank session ids and locations become null. The queued payload is always marked
        // localOnly.
        val request = CreateIncidentRequest(
            sessionId = sessionId?.takeIf { it.isNotBlank() },
            lastKnownLocation = lastKnownLocation?.takeIf { it.isNotBlank() },
            localOnly = true,
        )
        val response = localIncidentDetail(
            status = "PANIC_ARMED",
            severity = "high",
            location = lastKnownLocation,
            connectivityStage = pendingConnectivityLabel(),
            nextAction = "Sync pending",
            nextUserAction = "Stay reachable and keep moving.",
        ).also { incident ->
            offlineStore.update { current ->
                current.copy(
                    incidents = replaceIncidentListItem(current.incidents, incident.incident.toListItem()),
                    lastIncident = incident,
                    syncOperations = current.syncOperations + createOperation(
                        type = SyncOperationType.ARM_PANIC,
                        entityId = incident.incident.id,
                        payload = json.encodeToString(CreateIncidentRequest.serializer(), request),
                    ),
                )
            }
        }
        // This runs after the store update, so the new ARM_PANIC operation is already queued when
        // pending work is processed.
        syncPending()
        // The event key includes the incident id, so each incident gets its own key.
        notificationDispatcher.notifyLocalEvent(
            eventKey = "panic:${response.incident.id}",
            category = PulseNotificationCategory.SAFETY,
            title = "Panikmodus aktiviert",
            body = "Der Panikmodus wurde lokal vorbereitet.",
        )
        // The store's lastIncident after syncing is returned; the locally built response is used
        // only when that is null.
        return offlineStore.snapshot().lastIncident ?: response
    }

    suspend fun triggerSos(sessionId: String?, lastKnownLocation: String?): IncidentDetailResponse {
        // Connectivity is read once, and that value drives the stage, next action and notification
        // texts below.
        val localOnly = !isOnline()
        val request = CreateIncidentRequest(
            sessionId = sessionId?.takeIf { it.isNotBlank() },
            lastKnownLocation = lastKnownLocation?.takeIf { it.isNotBlank() },
            localOnly = false,
        )
        // The stored notification list keeps the first entry per id and then only the newest 30
        // entries.
        val response = localIncidentDetail(
            status = "SOS_TRIGGERED",
            severity = "critical",
            location = lastKnownLocation,
            connectivityStage = if (localOnly) "queued" else pendingConnectivityLabel(),
            nextAction = if (localOnly) "Local relay active" else "Sync pending",
            nextUserAction = "Remain visible and wait for acknowledgement.",
            localOnly = localOnly,
        ).also { incident ->
            offlineStore.update { current ->
                current.copy(
                    incidents = replaceIncidentListItem(current.incidents, incident.incident.toListItem()),
                    notifications = (current.notifications + NotificationDto(
                        id = localId("notification"),
                        incidentId = incident.incident.id,
                        title = "SOS queued",
                        body = if (localOnly) "SOS is running locally and will sync when internet returns." else "SOS will sync immediately.",
                        status = if (localOnly) "pending sync" else pendingStatusLabel(),
                    )).distinctBy { it.id }.takeLast(30),
                    lastIncident = incident,
                    syncOperations = current.syncOperations + createOperation(
                        type = SyncOperationType.TRIGGER_SOS,
                        entityId = incident.incident.id,
                        payload = json.encodeToString(CreateIncidentRequest.serializer(), request),
                    ),
                )
            }
        }
        // The TRIGGER_SOS operation is queued before this call, so it is available to the sync.
        syncPending()
        notificationDispatcher.notifyLocalEvent(
            eventKey = "sos:${response.incident.id}",
            category = PulseNotificationCategory.SAFETY,
            title = "SOS ausgelost",
            body = if (localOnly) "SOS laeuft lokal und wird spaeter synchronisiert." else "SOS wurde zur Synchronisation vorbereitet.",
        )
        // As with arming, the stored lastIncident wins over the local response.
        return offlineStore.snapshot().lastIncident ?: response
    }

}
