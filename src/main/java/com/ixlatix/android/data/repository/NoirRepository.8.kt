package com.ixlatix.android.data.repository

import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.SyncOperationType
import com.ixlatix.android.data.mesh.NearbyMeshController
import com.ixlatix.android.data.network.JourneySessionDto
import com.ixlatix.android.data.network.NoirApi
import com.ixlatix.android.data.network.NotificationDto
import com.ixlatix.android.data.notifications.PulseNotificationCategory
import com.ixlatix.android.data.notifications.PulseNotificationDispatcher

class NoirRepository(
    private val api: NoirApi,
    private val offlineStore: AppOfflineStore,
    private val notificationDispatcher: PulseNotificationDispatcher,
    private val meshController: NearbyMeshController?,
) {
    suspend fun arriveJourney(journeyId: String): JourneySessionDto? {
        // Ids starting with "local-" never go straight to the server. They and any failed call
        // fall through to the local path below.
        if (canUseServerSession() && !journeyId.startsWith("local-")) {
            // Any exception from the API becomes null, so a network or server error takes the
            // local path instead of propagating.
            val remoteJourney = runCatching { api.arriveJourney(journeyId) }.getOrNull()
            if (remoteJourney != null) {
                offlineStore.update { snapshot ->
                    snapshot.copy(
                        journeys = replaceJourney(snapshot.journeys, journeyId, remoteJourney),
                        notifications = snapshot.notifications + NotificationDto(
                            id = localId("notification"),
                            title = "Sicher angekommen",
                            body = "Dein Circle wurde ueber deine Ankunft informiert.",
                            status = "ACKNOWLEDGED",
                        ),
                    )
                }
                notificationDispatcher.notifyLocalEvent(
                    eventKey = "journey:${remoteJourney.id}:arrived",
                    category = PulseNotificationCategory.JOURNEY,
                    title = "Sicher angekommen",
                    body = "Deine Ankunft wurde bestaetigt.",
                )
                meshController?.broadcastJourneyStatus(
                    journeyId = remoteJourney.id,
                    circleId = remoteJourney.circleId,
                    destinationLabel = remoteJourney.destinationLabel,
                    status = "ARRIVED",
                )
                return offlineStore.snapshot().journeys.firstOrNull { it.id == remoteJourney.id }
            }
        }

        // Server unavailable or failed: record the arrival locally and queue it for sync
        val currentJourney = offlineStore.snapshot().journeys.firstOrNull { it.id == journeyId } ?: return null
        val online = isOnline()
        val loggedIn = canUseServerSession()
        // Online means a sync is about to run ("syncing"). Offline, the arrival is recorded as
        // "arrived" and left to be synced later.
        val updatedJourney = currentJourney.copy(status = if (online) "syncing" else "arrived")
        offlineStore.update { snapshot ->
            snapshot.copy(
                journeys = replaceJourney(snapshot.journeys, journeyId, updatedJourney),
                notifications = snapshot.notifications + NotificationDto(
                    id = localId("notification"),
                    title = "Sicher angekommen",
                    body = if (online) {
                        "Ankunft wird gerade synchronisiert."
                    } else {
                        "Ankunft lokal gespeichert. PulseNoir synchronisiert, sobald wieder Internet da ist."
                    },
                    status = if (online) "syncing" else "pending sync",
                ),
                syncOperations = buildList {
                    addAll(snapshot.syncOperations)
                    // A "local-" journey is queued only when a session exists. Logged out, the
                    // arrival stays purely local. Every other id is queued.
                    if (!(journeyId.startsWith("local-") && !loggedIn)) {
                        add(createOperation(SyncOperationType.ARRIVE_JOURNEY, journeyId, journeyId))
                    }
                },
            )
        }
        // Runs after the store update so the newly queued operation is already in the snapshot it
        // reads.
        syncPending()
        notificationDispatcher.notifyLocalEvent(
            eventKey = "journey:$journeyId:arrived-local",
            category = PulseNotificationCategory.JOURNEY,
            title = "Sicher angekommen",
            body = "PulseNoir synchronisiert deine Ankunft, sobald es moeglich ist.",
        )
        meshController?.broadcastJourneyStatus(
            journeyId = journeyId,
            circleId = currentJourney.circleId ?: currentJourney.selectedCircleIds.firstOrNull(),
            destinationLabel = currentJourney.destinationLabel,
            status = "ARRIVED",
        )
        // Re-read from the store so the caller sees the saved state, not the local copy.
        return offlineStore.snapshot().journeys.firstOrNull { it.id == journeyId }
    }
}
