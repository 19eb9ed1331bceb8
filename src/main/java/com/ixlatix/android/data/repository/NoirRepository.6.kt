package com.ixlatix.android.data.repository

import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.InviteCodeType
import com.ixlatix.android.data.network.CircleDto
import com.ixlatix.android.data.network.CreateCircleCodeRequest
import com.ixlatix.android.data.network.CreateCircleRequest
import com.ixlatix.android.data.network.NoirApi

class NoirRepository(
    private val api: NoirApi,
    private val offlineStore: AppOfflineStore
) {
    suspend fun createCircle(name: String, memberUserIds: List<String>): CircleCreationResult {
        val payload = CreateCircleRequest(name = name, memberUserIds = memberUserIds)
        val currentUserId = currentUserId()
        val current = offlineStore.snapshot()
        val me = current.me ?: buildFallbackMe()

        val codeType = InviteCodeType.CIRCLE
        val localCode = createLocalInviteCode(codeType)
        // The local circle id comes from the invite code, so the circle and its code stay paired.
        val localCircleId = localCircleIdForCode(localCode.code)
        val initialCircle = CircleDto(
            id = localCircleId,
            ownerUserId = currentUserId,
            name = name,
            status = if (canUseServerSession()) pendingStatusLabel() else "local active"
        )

        val pendingCode = localCode.copy(
            status = if (canUseServerSession()) localCode.status else "local active",
            circleId = initialCircle.id
        )

        if (canUseServerSession()) {
            // Any exception from either call is caught here, including a code request that fails
            // after the circle was created.
            runCatching {
                val createdCircle = api.createCircle(payload)
                val createdCode = api.createCircleCode(createdCircle.circle.id, CreateCircleCodeRequest())
                createdCircle to createdCode
            }.onSuccess { (createdCircle, createdCode) ->
                offlineStore.update { snapshot ->
                    val baseMe = snapshot.me ?: me
                    // Both the local placeholder id and the server circle id are flagged as
                    // linked, and the stored invite keeps the local circleId but takes the server
                    // code.
                    snapshot.copy(
                        me = baseMe.copy(
                            circles = upsertById(baseMe.circles, createdCircle.circle.copy(status = "active"))
                        ),
                        linkedCircles = upsertCircleFlag(
                            flags = snapshot.linkedCircles,
                            circleId = pendingCode.circleId ?: initialCircle.id,
                            value = true
                        ) + mapOf(createdCircle.circle.id to true),
                        localInviteCodes = upsertById(snapshot.localInviteCodes, pendingCode.copy(code = createdCode.code))
                    )
                }
                // This return sits in an inline lambda, so it leaves createCircle and the local
                // fallback below runs only when either server call throws.
                return CircleCreationResult(
                    circle = createdCircle.circle,
                    inviteCode = createdCode.code
                )
            }
        }

        // No server session or the server request failed: keep the circle locally and sync later.
        offlineStore.update { snapshot ->
            createCircleLambda2(me, this, initialCircle, pendingCode, payload, snapshot)
        }
        // Runs only after the circle is stored locally.
        syncPending()
        return CircleCreationResult(
            circle = initialCircle,
            inviteCode = pendingCode.code
        )
    }
}
