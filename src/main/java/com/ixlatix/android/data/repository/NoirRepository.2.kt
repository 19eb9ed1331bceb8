package com.ixlatix.android.data.repository

import com.ixlatix.android.data.crypto.PulseCryptoStore
import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.SyncOperationType
import com.ixlatix.android.data.network.NoirApi
import com.ixlatix.android.data.network.RecoveryChallengeResponse
import com.ixlatix.android.data.network.StartEmailRecoveryRequest
import com.ixlatix.android.data.network.StartEmailRequest
import com.ixlatix.android.data.network.UserDto
import com.ixlatix.android.data.network.VerifyEmailRequest
import com.ixlatix.android.data.network.VerifyPhoneRequest
import kotlinx.serialization.json.Json

class NoirRepository(
    private val api: NoirApi,
    private val offlineStore: AppOfflineStore,
    private val cryptoStore: PulseCryptoStore,
    private val json: Json,
) {
    suspend fun verifyPhone(verificationCode: String): UserDto {
        val request = VerifyPhoneRequest(verificationCode)
        if (canUseServerSession()) {
            // Any failure of the server call, not only a missing session, falls through to the
            // offline path below, so the caller still gets a user.
            runCatching { api.verifyPhone(request) }.getOrNull()?.let { user ->
                offlineStore.update { snapshot ->
                    snapshot.copy(me = snapshot.me?.copy(user = user))
                }
                return user
            }
        }
        // Offline or failed: keep a local user and queue the verification for later sync.
        val currentUser = offlineStore.snapshot().me?.user?.copy(phoneVerified = false)
            ?: UserDto(localId("user"), "SOS Noir", phoneVerified = false)
        val user = currentUser
        // The stored user stays phone-unverified until the queued VERIFY_PHONE operation, which
        // carries the same request, is synced. If no me is stored, only the operation is added.
        offlineStore.update { snapshot ->
            snapshot.copy(
                me = snapshot.me?.copy(user = user),
                syncOperations = snapshot.syncOperations + createOperation(
                    type = SyncOperationType.VERIFY_PHONE,
                    entityId = user.id,
                    payload = json.encodeToString(VerifyPhoneRequest.serializer(), request),
                ),
            )
        }
        return currentUser
    }

    suspend fun startEmailVerification(email: String?): String {
        // Throws IllegalStateException before any request when no server session is usable.
        check(canUseServerSession()) { "Mail-Bestaetigung braucht Serververbindung" }
        // A null or blank email is sent as null.
        return api.startEmail(StartEmailRequest(email.orEmpty().takeIf { it.isNotBlank() })).challengeToken
    }

    suspend fun verifyEmail(challengeToken: String, verificationCode: String): UserDto {
        // There is no offline fallback here. API errors propagate, and the stored user is left
        // unchanged.
        val user = api.verifyEmail(VerifyEmailRequest(challengeToken, verificationCode))
        offlineStore.update { snapshot -> snapshot.copy(me = snapshot.me?.copy(user = user)) }
        return user
    }

    suspend fun startEmailRecovery(
        pseudonym: String,
        email: String,
        deviceLabel: String,
    ): RecoveryChallengeResponse {
        val deviceId = currentDeviceId()
        val bundle = cryptoStore.getOrCreateDeviceBundle(deviceId)
        // Only the public keys and the pre-key signature from the device bundle go into the
        // request.
        val request = StartEmailRecoveryRequest(
            pseudonym = pseudonym,
            email = email,
            newDeviceLabel = deviceLabel,
            publicKey = bundle.publicKey,
            signingPublicKey = bundle.signingPublicKey,
            signedPreKey = bundle.signedPreKey,
            signedPreKeySig = bundle.signedPreKeySignature,
        )
        return api.startEmailRecovery(request)
    }

}
