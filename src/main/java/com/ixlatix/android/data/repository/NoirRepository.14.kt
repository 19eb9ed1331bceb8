package com.ixlatix.android.data.repository

import com.ixlatix.android.data.local.AppOfflineSnapshot
import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.InviteCodeType
import com.ixlatix.android.data.local.LocalInviteCode
import com.ixlatix.android.data.local.SyncOperation
import com.ixlatix.android.data.local.SyncOperationType
import com.ixlatix.android.data.network.CircleDto
import com.ixlatix.android.data.network.CircleJoinCodeDto
import com.ixlatix.android.data.network.JourneySessionDto
import com.ixlatix.android.data.network.MeResponse
import com.ixlatix.android.data.network.NoirApi
import com.ixlatix.android.data.notifications.PulseNotificationDispatcher

class NoirRepository(
    private val api: NoirApi,
    private val offlineStore: AppOfflineStore,
    private val notificationDispatcher: PulseNotificationDispatcher,
) {
    private fun redeemCircleSnapshot(
        response: MeResponse,
        snapshot: AppOfflineSnapshot,
        payload: RedeemCodePayload,
        serverCircle: CircleDto,
    ): AppOfflineSnapshot = snapshot.copy(
        me = (snapshot.me ?: response).copy(circles = replaceCircle(snapshot.me?.circles.orEmpty(), payload.targetCircleId, serverCircle)),
        inviteCodes = snapshot.inviteCodes.map {
            // Only the invite whose code was redeemed becomes "consumed"; every other code keeps
            // its status.
            if (it.code == payload.code) it.copy(status = "consumed") else it
        },
    )

    private fun joinCircleSnapshot(
        response: MeResponse,
        snapshot: AppOfflineSnapshot,
        operation: SyncOperation,
        serverCircle: CircleDto,
        serverInvite: CircleJoinCodeDto,
    ): AppOfflineSnapshot {
        val mergedMe = snapshot.me ?: response
        // Only the first CIRCLE invite for this entity is rewritten. If there is none, the invite
        // list is left unchanged.
        val localInvite = snapshot.inviteCodes.firstOrNull {
            it.targetCircleId == operation.entityId && it.type == InviteCodeType.CIRCLE
        }

        return snapshot.copy(
            me = mergedMe.copy(circles = replaceCircle(snapshot.me?.circles.orEmpty(), operation.entityId, serverCircle)),
            inviteCodes = if (localInvite == null) {
                snapshot.inviteCodes
            } else {
                // The local row is removed by id before the upsert, so the server code, expiry and
                // lowercased status replace it rather than adding a second entry.
                upsertInviteCode(
                    codes = snapshot.inviteCodes.filterNot { it.id == localInvite.id },
                    code = localInvite.copy(
                        code = serverInvite.code,
                        expiresAt = serverInvite.expiresAt,
                        status = serverInvite.status.lowercase(),
                        targetCircleId = serverCircle.id,
                    ),
                )
            },
        )
    }

    private fun arriveJourneySnapshot(
        snapshot: AppOfflineSnapshot,
        operation: SyncOperation,
        serverJourney: JourneySessionDto,
    ): AppOfflineSnapshot {
        val localJourney = snapshot.journeys.firstOrNull { it.id == operation.entityId }
        // This is checked against the original local ids, before the re-pointing below.
        val hasPendingArrive = snapshot.syncOperations.any {
            it.type == SyncOperationType.ARRIVE_JOURNEY && it.entityId == operation.entityId
        }
        // While an arrival is still queued, keep the locally known status.
        val mergedJourney = if (localJourney != null && hasPendingArrive) {
            serverJourney.copy(status = localJourney.status)
        } else {
            serverJourney
        }

        return snapshot.copy(
            journeys = replaceJourney(snapshot.journeys, operation.entityId, mergedJourney),
            syncOperations = snapshot.syncOperations.map {
                // Queued arrivals are re-pointed to the server journey id, so their later sync
                // targets the server record.
                if (it.type == SyncOperationType.ARRIVE_JOURNEY && it.entityId == operation.entityId) {
                    it.copy(entityId = serverJourney.id, targetId = serverJourney.id)
                } else {
                    it
                }
            },
        )
    }

    suspend fun refreshLocalState() {
        // Pending operations are pushed first, so the mirrors fetched next already include local
        // changes.
        syncPending()
        fetchServerMirrors()
    }

    private suspend fun fetchServerMirrors() {
        if (!canUseServerSession()) {
            return
        }
        // Failures are ignored; the local snapshot stays as it is.
        runCatching {
            // All three fetches finish before anything is dispatched or stored. A failure in any
            // of them leaves the snapshot untouched.
            val meResponse = api.getMe()
            val serverIncidents = api.listIncidents()
            val serverNotifications = api.listNotifications()
            importMeshRelayNotifications(serverNotifications)
            serverNotifications.forEach { notificationDispatcher.notifyServerNotification(it) }
            offlineStore.update { snapshot ->
                snapshot.copy(
                    me = mergeMe(meResponse, snapshot.me),
                    incidents = mergeIncidents(serverIncidents, snapshot.incidents),
                    notifications = mergeNotifications(serverNotifications, snapshot.notifications),
                    inviteCodes = snapshot.inviteCodes.map { code ->
                        if (isInviteCodeExpired(code) && code.status == "active") {
                            code.copy(status = "expired")
                        } else {
                            code
                        }
                    },
                )
            }
        }
    }

}
