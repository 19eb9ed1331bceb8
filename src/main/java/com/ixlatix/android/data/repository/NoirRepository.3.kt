package com.ixlatix.android.data.repository

import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.InviteCodeType
import com.ixlatix.android.data.local.SyncOperationType
import com.ixlatix.android.data.network.AuthRegisterResponse
import com.ixlatix.android.data.network.CompleteEmailRecoveryRequest
import com.ixlatix.android.data.network.CreateTrustInviteRequest
import com.ixlatix.android.data.network.MeResponse
import com.ixlatix.android.data.network.NoirApi
import com.ixlatix.android.data.network.TrustInviteDto
import kotlinx.serialization.json.Json

class NoirRepository(
    private val api: NoirApi,
    private val offlineStore: AppOfflineStore,
    private val json: Json,
) {

    suspend fun completeEmailRecovery(
        challengeToken: String,
        verificationCode: String,
    ): AuthRegisterResponse {
        val request = CompleteEmailRecoveryRequest(
            challengeToken = challengeToken,
            verificationCode = verificationCode,
        )
        val response = api.completeEmailRecovery(request)
        // The response is stored only after the call returns; if the call throws, nothing is
        // persisted.
        persistRegisterResponse(response)
        return response
    }

    suspend fun fetchMe(): MeResponse {
        refreshLocalState()
        val snapshot = offlineStore.snapshot()
        // The local state is refreshed first; the fallback covers a snapshot with no profile.
        return snapshot.me ?: buildFallbackMe()
    }

    suspend fun createTrustInvite(inviteeUserId: String?): TrustInviteDto {
        // Blank ids become null, so a blank and a missing invitee send the same request.
        val sanitizedInviteeId = inviteeUserId?.takeIf { it.isNotBlank() }
        val request = CreateTrustInviteRequest(inviteeUserId = sanitizedInviteeId)
        // The local code is created before any network call so the server and offline paths share
        // one code, and the stored invite keeps it either way.
        val localInviteCode = createLocalInviteCode(type = InviteCodeType.TRUST)
        val pendingInvite = TrustInviteDto(
            id = localId("invite"),
            inviterUserId = currentUserId(),
            inviteeUserId = sanitizedInviteeId,
            code = localInviteCode.code,
            status = pendingStatusLabel(),
        )
        val storedInviteCode = localInviteCode
        return if (canUseServerSession()) {
            runCatching { api.createTrustInvite(request) }
                .onSuccess { invite ->
                    val activeInviteCode = storedInviteCode.copy(
                        status = "active",
                        remoteId = invite.id,
                    )
                    // The server's invite is stored with the local code in place of its own, and
                    // the code entry is marked active and linked to the remote id.
                    offlineStore.update {
                        it.copy(
                            lastInvite = invite.copy(code = storedInviteCode.code),
                            inviteCodes = upsertInviteCode(it.inviteCodes, activeInviteCode),
                        )
                    }
                }
                .fold(
                    onSuccess = { invite ->
                        offlineStore.snapshot().lastInvite ?: invite.copy(code = storedInviteCode.code)
                    },
                    onFailure = {
                        // The server call failed: keep the invite locally and queue it for sync.
                        offlineStore.update { snapshot ->
                            snapshot.copy(
                                lastInvite = pendingInvite,
                                inviteCodes = upsertInviteCode(snapshot.inviteCodes, storedInviteCode),
                                syncOperations = snapshot.syncOperations + createOperation(
                                    type = SyncOperationType.CREATE_TRUST_INVITE,
                                    entityId = pendingInvite.id,
                                    payload = json.encodeToString(CreateTrustInviteRequest.serializer(), request),
                                ),
                            )
                        }
                        syncPending()
                        offlineStore.snapshot().lastInvite ?: pendingInvite
                    },
                )
        } else {
            offlineStore.update { snapshot ->
                snapshot.copy(
                    lastInvite = pendingInvite,
                    inviteCodes = upsertInviteCode(snapshot.inviteCodes, storedInviteCode),
                    syncOperations = snapshot.syncOperations + createOperation(
                        type = SyncOperationType.CREATE_TRUST_INVITE,
                        entityId = pendingInvite.id,
                        payload = json.encodeToString(CreateTrustInviteRequest.serializer(), request),
                    ),
                )
            }
            // The operation is queued before syncing, so it stays recorded if the sync does not
            // complete.
            syncPending()
            // The stored invite is preferred because the sync may already have replaced it; the
            // pending one covers a null snapshot value.
            offlineStore.snapshot().lastInvite ?: pendingInvite
        }
    }

}
