package com.ixlatix.android.data.repository

import com.ixlatix.android.data.local.AppOfflineSnapshot
import com.ixlatix.android.data.local.InviteCodeType
import com.ixlatix.android.data.local.LocalInviteCode
import com.ixlatix.android.data.local.SyncOperationType
import com.ixlatix.android.data.network.CircleDetailDto
import com.ixlatix.android.data.network.CircleDto
import com.ixlatix.android.data.network.MeResponse
import com.ixlatix.android.data.network.TrustedContactDto
import kotlin.jvm.internal.Ref
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class NoirRepository(
    private val json: Json,
) {
    /**
     * Applies a redeemed invite to the snapshot: the matching invite code is marked consumed and,
     * for circle invites, the redeemed circle is merged into the user's circles.
     */
    private fun applyRedeemedInvite(
        fallbackMe: MeResponse,
        type: InviteCodeType,
        redeemedCircle: CircleDetailDto?,
        inviteCode: String,
        snapshot: AppOfflineSnapshot,
    ): AppOfflineSnapshot {
        // A null snapshot.me falls back to fallbackMe. Only the circle branch writes it back, so a
        // trust redemption leaves snapshot.me as it was, even when null.
        val currentMe = snapshot.me ?: fallbackMe
        // Every record with this code is marked consumed. With no match the list comes back
        // unchanged and nothing is inserted.
        val updatedInviteCodes = snapshot.inviteCodes.map { inviteCodeRecord ->
            if (inviteCodeRecord.code == inviteCode) {
                inviteCodeRecord.copy(status = "consumed")
            } else {
                inviteCodeRecord
            }
        }
        return when (type) {
            // With a null redeemedCircle the circles stay as they are, but me is still set to
            // currentMe.
            InviteCodeType.CIRCLE -> snapshot.copy(
                me = redeemedCircle?.let { circleDetail ->
                    currentMe.copy(circles = mergeCircles(circleDetail.circle.asList(), currentMe.circles))
                } ?: currentMe,
                inviteCodes = updatedInviteCodes,
            )
            InviteCodeType.TRUST -> snapshot.copy(inviteCodes = updatedInviteCodes)
        }
    }

    /**
     * Applies an invite locally without the server: adds a local circle or contact, records the
     * invite code as locally active and queues a sync operation to redeem it later.
     */
    private fun applyLocalInvite(
        fallbackMe: MeResponse,
        type: InviteCodeType,
        existingInviteCode: LocalInviteCode?,
        inviteCode: String,
        joinedCircle: Ref.ObjectRef<CircleDto?>,
        payload: RedeemCodePayload,
        contactName: String?,
        addedContact: Ref.ObjectRef<TrustedContactDto?>,
        snapshot: AppOfflineSnapshot,
    ): AppOfflineSnapshot {
        val currentMe = snapshot.me ?: fallbackMe
        return when (type) {
            InviteCodeType.CIRCLE -> {
                // An existing invite's target circle id takes precedence, so the circle id stays
                // the same when the same code is applied again.
                val targetCircleId = existingInviteCode?.targetCircleId ?: localCircleIdForCode(inviteCode)
                val localCircle = CircleDto(
                    targetCircleId,
                    "local-circle-owner",
                    "Local circle ${inviteCode.takeLast(4)}",
                    "local active",
                )
                // The ObjectRef hands the created circle back to the caller beside the returned
                // snapshot.
                joinedCircle.element = localCircle
                val updatedMe = currentMe.copy(circles = mergeCircles(currentMe.circles, listOf(localCircle)))
                val updatedInviteCodes = upsertInviteCode(
                    snapshot.inviteCodes,
                    (existingInviteCode ?: createLocalInviteCode(InviteCodeType.CIRCLE, localCircle.id, inviteCode))
                        .copy(status = "local active", targetCircleId = localCircle.id),
                )
                snapshot.copy(
                    me = updatedMe,
                    inviteCodes = updatedInviteCodes,
                    syncOperations = snapshot.syncOperations + createOperation(
                        SyncOperationType.ACCEPT_TRUST_INVITE,
                        inviteCode,
                        json.encodeToString(payload),
                    ),
                )
            }
            else -> {
                val localContact = TrustedContactDto(
                    localId("contact"),
                    currentMe.user.id,
                    "pending-${inviteCode.take(8)}",
                    contactName ?: "Lokaler Freund ${inviteCode.takeLast(4)}",
                    "local friend",
                )
                addedContact.element = localContact
                val updatedMe = currentMe.copy(contacts = mergeContacts(currentMe.contacts, listOf(localContact)))
                val updatedInviteCodes = upsertInviteCode(
                    snapshot.inviteCodes,
                    (existingInviteCode ?: createLocalInviteCode(InviteCodeType.TRUST, fixedCode = inviteCode))
                        .copy(status = "local active"),
                )
                snapshot.copy(
                    me = updatedMe,
                    inviteCodes = updatedInviteCodes,
                    syncOperations = snapshot.syncOperations + createOperation(
                        SyncOperationType.ACCEPT_TRUST_INVITE,
                        inviteCode,
                        json.encodeToString(payload),
                    ),
                )
            }
        }
    }
}
