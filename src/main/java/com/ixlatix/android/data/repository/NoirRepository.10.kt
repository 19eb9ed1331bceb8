package com.ixlatix.android.data.repository

import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.network.IncidentDetailResponse
import com.ixlatix.android.data.network.NoirApi
import com.ixlatix.android.data.network.SafetyIncidentDto
import com.ixlatix.android.data.network.UpdateIncidentRequest
import com.ixlatix.android.data.notifications.PulseNotificationCategory
import com.ixlatix.android.data.notifications.PulseNotificationDispatcher

class NoirRepository(
    private val api: NoirApi,
    private val offlineStore: AppOfflineStore,
    private val notificationDispatcher: PulseNotificationDispatcher
) {
    // Closes an incident on the server when possible; otherwise records the cancellation in the
    // offline store. Returns the latest incident from the offline snapshot.
    suspend fun cancelIncident(incidentId: String): IncidentDetailResponse? {
        val request = UpdateIncidentRequest(status = "CANCELLED")
        // Ids starting with "local-" are never sent to the server, even when a session is
        // available.
        if (canUseServerSession() && !incidentId.startsWith("local-")) {
            // Any failure of the call yields null, so errors fall through to the offline path
            // below.
            val response = runCatching { api.updateIncident(incidentId, request) }.getOrNull()
            if (response != null) {
                replaceIncidentSync(incidentId, response)
                offlineStore.update { snapshot ->
                    snapshot.copy(
                        notifications = snapshot.notifications.map { notification ->
                            if (notification.incidentId == response.incident.id) {
                                // Only notifications for the returned incident are rewritten; all
                                // others pass through unchanged.
                                notification.copy(
                                    title = "SOS zurueckgenommen",
                                    message = "Der Vorfall wurde zurueckgenommen.",
                                    status = "ACKNOWLEDGED"
                                )
                            } else {
                                notification
                            }
                        }
                    )
                }
                // Returns the snapshot's last incident after both updates, not the server response
                // itself.
                return offlineStore.snapshot().lastIncident
            }
        }

        val previous = offlineStore.snapshot().lastIncident
        val localIncident = previous?.incident
        // Local-only incidents without a server session stay queued for a later sync.
        val queued = incidentId.startsWith("local-") && !canUseServerSession()
        // Missing fields come from whatever incident is stored last, or fall back to the current
        // user, device and "INFO" severity.
        val localResponse = IncidentDetailResponse(
            incident = SafetyIncidentDto(
                id = incidentId,
                userId = localIncident?.userId ?: currentUserId(),
                deviceId = localIncident?.deviceId ?: currentDeviceId(),
                status = "CANCELLED",
                severity = localIncident?.severity ?: "INFO",
                evidenceBundleReady = false,
                summary = "Incident closed",
                additionalInfo = "SOS zurueckgenommen.",
                syncStatus = if (isOnline()) {
                    "syncing"
                } else {
                    "queued"
                },
                lastKnownLocation = localIncident?.lastKnownLocation
            ),
            events = emptyList(),
            acknowledgements = emptyList()
        )
        offlineStore.update { snapshot ->
            cancelIncidentSnapshot(this, localResponse, queued, incidentId, request, snapshot)
        }
        // Runs after the store update, so the cancellation is already in the snapshot when pending
        // work is synced.
        syncPending()
        // The key includes the incident id, so each incident gets its own cancellation key.
        notificationDispatcher.notifyLocalEvent(
            key = "incident:$incidentId:cancelled",
            category = PulseNotificationCategory.SAFETY,
            title = "SOS zurueckgenommen",
            message = "Der Vorfall wurde beendet."
        )
        return offlineStore.snapshot().lastIncident
    }

}
