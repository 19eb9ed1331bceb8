package com.ixlatix.android.data.repository

import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.InviteCodeType
import com.ixlatix.android.data.local.SyncOperationType
import com.ixlatix.android.data.local.SyncStatus
import com.ixlatix.android.data.network.AcceptTrustInviteRequest
import com.ixlatix.android.data.network.CreateCircleCodeRequest
import com.ixlatix.android.data.network.CreateCircleRequest
import com.ixlatix.android.data.network.CreateIncidentRequest
import com.ixlatix.android.data.network.CreateTrustInviteRequest
import com.ixlatix.android.data.network.JoinCircleByCodeRequest
import com.ixlatix.android.data.network.NoirApi
import com.ixlatix.android.data.network.RegisterRequest
import com.ixlatix.android.data.network.StartJourneyRequest
import com.ixlatix.android.data.network.UpdateIncidentRequest
import com.ixlatix.android.data.network.VenueCheckInRequest
import com.ixlatix.android.data.network.VerifyPhoneRequest
import kotlinx.serialization.json.Json

class NoirRepository(
    private val api: NoirApi,
    private val offlineStore: AppOfflineStore,
    private val json: Json,
) {
    // Replays queued offline operations against the server and writes the outcome into the offline store.
    suspend fun syncPending() {
        // When offline the queue is left as it is, and no status changes or mirror fetch happen.
        if (!isOnline()) return

        // Both new and previously failed operations are replayed. Entries left in SYNCING by an
        // interrupted run do not match this filter and are skipped.
        val operations = offlineStore.snapshot().syncOperations
            .filter { it.status == SyncStatus.PENDING || it.status == SyncStatus.FAILED }

        // Operations run one at a time in snapshot order. A failure only marks that entry and the
        // loop goes on with the next one.
        operations.forEach { operation ->
            markOperation(operation.id, SyncStatus.SYNCING, operation.retryCount)
            // Any exception inside this block, including a payload that fails to decode, lands in
            // onFailure instead of ending the loop.
            runCatching {
                when (operation.type) {
                    SyncOperationType.REGISTER_IDENTITY -> {
                        val payload = json.decodeFromString(RegisterRequest.serializer(), operation.payload)
                        val response = api.register(payload)
                        persistRegisterResponse(response)
                    }

                    SyncOperationType.VERIFY_PHONE -> {
                        val payload = json.decodeFromString(VerifyPhoneRequest.serializer(), operation.payload)
                        val user = api.verifyPhone(payload)
                        // If no me record exists yet, it stays null and the returned user is not
                        // stored.
                        offlineStore.update { current ->
                            current.copy(me = current.me?.copy(user = user))
                        }
                    }

                    SyncOperationType.CREATE_TRUST_INVITE -> {
                        val payload = json.decodeFromString(CreateTrustInviteRequest.serializer(), operation.payload)
                        val invite = api.createTrustInvite(payload)
                        offlineStore.update { current ->
                            val pendingLocal = current.inviteCodes.firstOrNull {
                                it.linkedServerInviteId == null && it.type == InviteCodeType.TRUST
                            }
                            // If such a local code exists, its value replaces the server's
                            // inviteCode, so the local code stays the one in trustInvite.
                            current.copy(
                                trustInvite = invite.copy(inviteCode = pendingLocal?.code ?: invite.inviteCode),
                                inviteCodes = if (pendingLocal == null) {
                                    // With no unlinked local TRUST code, the list stays unchanged
                                    // and the server's code is kept.
                                    current.inviteCodes
                                } else {
                                    upsertInviteCode(
                                        current.inviteCodes,
                                        pendingLocal.copy(status = "active", linkedServerInviteId = invite.id),
                                    )
                                },
                            )
                        }
                    }

                    SyncOperationType.ACCEPT_TRUST_INVITE -> {
                        val payload = json.decodeFromString(RedeemCodePayload.serializer(), operation.payload)
                        when (payload.inviteType) {
                            InviteCodeType.CIRCLE -> {
                                val circle = api.joinCircleByCode(JoinCircleByCodeRequest(payload.code))
                                val response = buildFallbackMe()
                                offlineStore.update { current ->
                                    applyJoinedCircle(response, this, payload, circle, current)
                                }
                            }

                            InviteCodeType.TRUST -> {
                                api.acceptTrustInvite(
                                    AcceptTrustInviteRequest(
                                        inviteId = payload.linkedServerInviteId,
                                        inviteCode = payload.code,
                                    ),
                                )
                                offlineStore.update { current ->
                                    current.copy(
                                        inviteCodes = current.inviteCodes.map { item ->
                                            if (item.code == payload.code) {
                                                // Every entry with this code is marked consumed,
                                                // whatever its type or status.
                                                item.copy(status = "consumed")
                                            } else {
                                                item
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }

                    SyncOperationType.CREATE_CIRCLE -> {
                        val payload = json.decodeFromString(CreateCircleRequest.serializer(), operation.payload)
                        val circle = api.createCircle(payload)
                        val joinCode = api.createCircleCode(
                            circleId = circle.circle.id,
                            body = CreateCircleCodeRequest(),
                        )
                        val response = buildFallbackMe()
                        offlineStore.update { current ->
                            applyCreatedCircle(response, this, operation, circle, joinCode, current)
                        }
                    }

                    SyncOperationType.START_JOURNEY -> {
                        val payload = json.decodeFromString(StartJourneyRequest.serializer(), operation.payload)
                        val journey = api.startJourney(payload)
                        offlineStore.update { current ->
                            applyStartedJourney(journey, this, operation, current)
                        }
                    }

                    SyncOperationType.ARRIVE_JOURNEY -> {
                        // entityId is both the argument to the server call and the key of the
                        // local journey that gets replaced.
                        val journey = api.arriveJourney(operation.entityId)
                        offlineStore.update { current ->
                            current.copy(
                                journeys = replaceJourney(current.journeys, operation.entityId, journey),
                                notifications = current.notifications.map { notification ->
                                    if (notification.title == "Sicher angekommen" &&
                                        (notification.status.equals("pending sync", true) || notification.status.equals("syncing", true))
                                    ) {
                                        notification.copy(
                                            message = "Dein Circle wurde ueber deine Ankunft informiert.",
                                            status = "ACKNOWLEDGED",
                                        )
                                    } else {
                                        notification
                                    }
                                },
                            )
                        }
                    }

                    SyncOperationType.ARM_PANIC -> {
                        val payload = json.decodeFromString(CreateIncidentRequest.serializer(), operation.payload)
                        val incident = api.armPanic(payload)
                        replaceIncidentSync(operation.entityId, incident)
                    }

                    SyncOperationType.TRIGGER_SOS -> {
                        val payload = json.decodeFromString(CreateIncidentRequest.serializer(), operation.payload)
                        val incident = api.triggerSos(payload)
                        replaceIncidentSync(operation.entityId, incident)
                    }

                    SyncOperationType.CANCEL_INCIDENT -> {
                        val payload = json.decodeFromString(UpdateIncidentRequest.serializer(), operation.payload)
                        val incident = api.updateIncident(operation.entityId, payload)
                        replaceIncidentSync(operation.entityId, incident)
                    }

                    SyncOperationType.CHECK_IN_VENUE -> {
                        val payload = json.decodeFromString(VenueCheckInRequest.serializer(), operation.payload)
                        val venueCheckIn = api.checkInVenue(payload)
                        offlineStore.update { current -> current.copy(venueCheckIn = venueCheckIn) }
                    }

                    SyncOperationType.ACK_NOTIFICATION -> {
                        val notification = api.acknowledgeNotification(operation.entityId)
                        offlineStore.update { current ->
                            current.copy(
                                notifications = current.notifications.map {
                                    // The server's copy replaces the local entry with the same id.
                                    // Other notifications are kept unchanged.
                                    if (it.id == operation.entityId) notification else it
                                },
                            )
                        }
                    }
                }
            }.onSuccess {
                // An entry leaves the queue only after its whole branch, server call and local
                // update included, has completed without throwing.
                removeOperation(operation.id)
            }.onFailure {
                // The retry count goes up by one, e.g. 2 becomes 3. A FAILED entry is picked up
                // again on the next call.
                markOperation(operation.id, SyncStatus.FAILED, operation.retryCount + 1)
            }
        }

        // This runs after every queued operation has been tried, even if some failed. It sits
        // outside runCatching, so its exceptions reach the caller.
        fetchServerMirrors()
    }
}
