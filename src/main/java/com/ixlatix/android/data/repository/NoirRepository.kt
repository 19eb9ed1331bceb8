package com.ixlatix.android.data.repository

import com.ixlatix.android.data.local.AppOfflineSnapshot
import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.SessionSnapshot
import com.ixlatix.android.data.local.SessionStore
import com.ixlatix.android.data.local.SyncOperationType
import com.ixlatix.android.data.crypto.PulseCryptoStore
import com.ixlatix.android.data.mesh.MeshLocalStore
import com.ixlatix.android.data.mesh.NearbyMeshController
import com.ixlatix.android.data.network.AuthRegisterResponse
import com.ixlatix.android.data.network.ConnectivityMonitor
import com.ixlatix.android.data.network.DeviceDto
import com.ixlatix.android.data.network.MeResponse
import com.ixlatix.android.data.network.NoirApi
import com.ixlatix.android.data.network.RegisterRequest
import com.ixlatix.android.data.network.SessionDto
import com.ixlatix.android.data.network.UserDto
import com.ixlatix.android.data.notifications.PulseNotificationDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

class NoirRepository(
    private val api: NoirApi,
    private val sessionStore: SessionStore,
    private val offlineStore: AppOfflineStore,
    private val meshLocalStore: MeshLocalStore,
    private val connectivityMonitor: ConnectivityMonitor,
    private val notificationDispatcher: PulseNotificationDispatcher,
    private val meshController: NearbyMeshController? = null,
    private val cryptoStore: PulseCryptoStore
) {
    /**
     * With explicitNulls off, null request fields are left out of the queued payload rather than
     * written as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    val session: Flow<SessionSnapshot?> = sessionStore.session
    val offlineState: Flow<AppOfflineSnapshot> = offlineStore.state
    val isOnline: StateFlow<Boolean> = connectivityMonitor.isOnline

    suspend fun registerIdentity(
        pseudonym: String?,
        phoneNumber: String?,
        email: String?,
        deviceLabel: String?,
        publicKey: String?
    ): AuthRegisterResponse {
        // This id is reused as the local device id, the session device id and the sync operation's
        // entityId.
        val preparingDeviceId = currentDeviceId()
        // The bundle is fetched before any network call, so the sent request, the queued payload
        // and the local DeviceDto all carry the same keys.
        val cryptoBundle = cryptoStore.getOrCreateDeviceBundle(preparingDeviceId)
        val request = RegisterRequest(
            pseudonym = pseudonym,
            phone = phoneNumber?.takeIf { it.isNotBlank() },
            email = email?.takeIf { it.isNotBlank() },
            deviceName = deviceLabel,
            devicePublicKey = cryptoBundle.publicKey,
            deviceIdentitySigningPublicKey = cryptoBundle.signingPublicKey,
            deviceSignedPreKeyPublic = cryptoBundle.signedPreKey,
            deviceSignedPreKeySignature = cryptoBundle.signedPreKeySignature,
            recoveryCodeHash = cryptoBundle.recoveryCodeHash
        )

        if (isDeviceOnline()) {
            // Any thrown failure from register falls through to the local-only path below.
            // persistRegisterResponse runs outside the catch, so a failure while saving propagates
            // instead of falling back.
            runCatching { api.register(request) }
                .onSuccess { response ->
                    persistRegisterResponse(response)
                    // Non-local return out of registerIdentity; the offline path below runs only
                    // when offline or when the call failed.
                    return response
                }
        }

        // Offline or failed registration: keep a local-only identity and queue the request for sync.
        val localUserId = localId("user")
        val localUser = UserDto(localUserId, pseudonym, phoneNumber, false, email, false)
        val localDevice = DeviceDto(
            id = preparingDeviceId,
            userId = localUserId,
            name = deviceLabel,
            identityPublicKey = cryptoBundle.publicKey,
            cryptoBundle.signingPublicKey,
            signedPreKey = cryptoBundle.signedPreKey,
            signedPreKeySignature = cryptoBundle.signedPreKeySignature
        )
        val localSession = SessionDto(
            id = localId("session"),
            accessToken = "",
            refreshToken = "",
            userId = localUserId,
            deviceId = preparingDeviceId,
            otpStatus = "LOCAL_ONLY",
            issuedAt = now()
        )
        // The stored snapshot holds null tokens; the session with blank tokens is only returned,
        // never saved.
        sessionStore.save(
            SessionSnapshot(
                null,
                null,
                deviceId = preparingDeviceId,
                userId = localUserId,
                pseudonym = pseudonym
            )
        )
        // Contacts and circles already held offline are kept. Each offline call appends another
        // REGISTER_IDENTITY operation; nothing here removes earlier ones.
        offlineStore.update {
            it.copy(
                me = MeResponse(
                    localUser,
                    listOf(localDevice),
                    it.me?.contacts ?: emptyList(),
                    it.me?.circles ?: emptyList()
                ),
                syncOperations = it.syncOperations + createOperation(
                    type = SyncOperationType.REGISTER_IDENTITY,
                    entityId = preparingDeviceId,
                    payload = json.encodeToString(RegisterRequest.serializer(), request)
                )
            )
        }
        return AuthRegisterResponse(user = localUser, device = localDevice, session = localSession)
    }

}
