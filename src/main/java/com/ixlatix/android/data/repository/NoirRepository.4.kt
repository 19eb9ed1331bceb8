package com.ixlatix.android.data.repository

import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.InviteCodeType
import com.ixlatix.android.data.network.AcceptTrustInviteRequest
import com.ixlatix.android.data.network.CircleDto
import com.ixlatix.android.data.network.JoinCircleByCodeRequest
import com.ixlatix.android.data.network.NoirApi
import com.ixlatix.android.data.network.TrustedContactDto

class NoirRepository(
    private val api: NoirApi,
    private val offlineStore: AppOfflineStore,
) {
    // Accepts a trust or circle invite code: looks up the local code, redeems it against the
    // server when a session is available, and otherwise applies it to the offline store and
    // queues it for sync.
    suspend fun acceptTrustInvite(inviteId: String): CodeRedeemResult {
        val normalizedCode = inviteId.trim().uppercase()
        val snapshot = offlineStore.snapshot()
        val localCode = snapshot.inviteCodes.firstOrNull {
            it.code == normalizedCode && it.status != "expired" && !isInviteCodeExpired(it)
        }
        val inferredType = localCode?.type ?: inferInviteCodeType(normalizedCode)
        val redeem = RedeemCodePayload(
            code = normalizedCode,
            type = inferredType,
            linkedServerInviteId = localCode?.linkedServerInviteId,
            targetCircleId = localCode?.targetCircleId,
        )
        val currentMe = offlineStore.snapshot().me ?: buildFallbackMe()

        if (canUseServerSession()) {
            val remoteResult = runCatching {
                when (inferredType) {
                    InviteCodeType.CIRCLE -> api.joinCircleByCode(JoinCircleByCodeRequest(normalizedCode))
                    InviteCodeType.TRUST -> {
                        api.acceptTrustInvite(AcceptTrustInviteRequest(code = normalizedCode))
                        null
                    }
                }
            }

            // A failed server call falls back to the offline path below.
            if (remoteResult.isSuccess) {
                val remoteCircle = remoteResult.getOrNull()
                offlineStore.update { current ->
                    val joinedCircle = remoteCircle?.circle
                    current.copy(
                        me = if (inferredType == InviteCodeType.CIRCLE && joinedCircle != null) {
                            currentMe.copy(
                                circles = listOf(joinedCircle) + currentMe.circles.filterNot { circle -> circle.id == joinedCircle.id },
                            )
                        } else {
                            currentMe
                        },
                        inviteCodes = current.inviteCodes.map { existing ->
                            if (existing.code != normalizedCode) existing else existing.copy(status = "used")
                        },
                    )
                }
                fetchServerMirrors()
                return CodeRedeemResult(remoteCircle?.circle)
            }
        }

        var redeemedCircle: CircleDto? = null
        var redeemedContact: TrustedContactDto? = null
        val friendLabel = if (inferredType == InviteCodeType.TRUST) {
            resolveFriendLabelForCode(normalizedCode)
        } else {
            null
        }
        offlineStore.update { current ->
            val updatedCodes = current.inviteCodes.map { existing ->
                if (existing.code != normalizedCode) existing else existing.copy(status = "used")
            }
            when (inferredType) {
                InviteCodeType.TRUST -> {
                    val contact = TrustedContactDto(
                        id = "contact-${normalizedCode.lowercase()}",
                        circle = friendLabel ?: "Quick code 联系人",
                        routeMode = "fast-guard",
                        status = "常规",
                        permissionChips = listOf("位置共享", "迟迟未到提醒", "SOS 提醒"),
                    )
                    redeemedContact = contact
                    current.copy(
                        me = currentMe.copy(trustedContacts = currentMe.trustedContacts + contact),
                        inviteCodes = updatedCodes,
                    )
                }
                InviteCodeType.CIRCLE -> {
                    redeemedCircle = currentMe.circles.firstOrNull { circle -> circle.id == redeem.targetCircleId }
                    current.copy(
                        me = currentMe,
                        inviteCodes = updatedCodes,
                    )
                }
            }
        }
        syncPending()
        return CodeRedeemResult(redeemedCircle, redeemedContact)
    }

}
