/*
 * Acts as the app's offline-first gateway to the server API. Each user action (identity, invites,
 * circles, journeys, incidents, notifications, venue check-ins) is written into the
 * AppOfflineStore snapshot. When no server session is usable, or the direct call fails, the action
 * is queued as a SyncOperation holding its request JSON. syncPending replays that queue one entry
 * at a time under syncMutex and then pulls server mirrors, which are merged so that entries with
 * "local-" ids or pending/local statuses survive. After a replay succeeds, local ids for circles,
 * journeys and incidents are re-pointed to the server ids in the cache and in the entries still
 * queued. Server notifications of type MESH_RELAY are decrypted and folded into the mesh store.
 */
package com.ixlatix.android.data.repository

import com.ixlatix.android.data.crypto.EncryptedPayload
import com.ixlatix.android.data.crypto.PulseCryptoStore
import com.ixlatix.android.data.journey.JourneyLocationPoint
import com.ixlatix.android.data.local.AppOfflineSnapshot
import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.InviteCodeType
import com.ixlatix.android.data.local.LocalInviteCode
import com.ixlatix.android.data.local.SessionSnapshot
import com.ixlatix.android.data.local.SessionStore
import com.ixlatix.android.data.local.SyncOperation
import com.ixlatix.android.data.local.SyncOperationType
import com.ixlatix.android.data.local.SyncStatus
import com.ixlatix.android.data.mesh.DEFAULT_MESH_ROOM_ID
import com.ixlatix.android.data.mesh.MeshLocalStore
import com.ixlatix.android.data.mesh.MeshMessage
import com.ixlatix.android.data.mesh.MeshMessageType
import com.ixlatix.android.data.mesh.MeshRoom
import com.ixlatix.android.data.mesh.MeshSnapshot
import com.ixlatix.android.data.mesh.NearbyMeshController
import com.ixlatix.android.data.network.AcceptTrustInviteRequest
import com.ixlatix.android.data.network.AuthRegisterResponse
import com.ixlatix.android.data.network.CircleDetailDto
import com.ixlatix.android.data.network.CircleDto
import com.ixlatix.android.data.network.CircleJoinCodeDto
import com.ixlatix.android.data.network.CompleteEmailRecoveryRequest
import com.ixlatix.android.data.network.ConnectivityMonitor
import com.ixlatix.android.data.network.CreateCircleCodeRequest
import com.ixlatix.android.data.network.CreateCircleRequest
import com.ixlatix.android.data.network.CreateIncidentRequest
import com.ixlatix.android.data.network.CreateTrustInviteRequest
import com.ixlatix.android.data.network.DeviceDto
import com.ixlatix.android.data.network.IncidentDetailResponse
import com.ixlatix.android.data.network.JoinCircleByCodeRequest
import com.ixlatix.android.data.network.JourneySessionDto
import com.ixlatix.android.data.network.MeResponse
import com.ixlatix.android.data.network.NoirApi
import com.ixlatix.android.data.network.NotificationDto
import com.ixlatix.android.data.network.RecoveryChallengeResponse
import com.ixlatix.android.data.network.RegisterRequest
import com.ixlatix.android.data.network.RotateDeviceKeysRequest
import com.ixlatix.android.data.network.SafetyIncidentDto
import com.ixlatix.android.data.network.SafetyIncidentListItemDto
import com.ixlatix.android.data.network.SessionDto
import com.ixlatix.android.data.network.StartEmailRecoveryRequest
import com.ixlatix.android.data.network.StartEmailRequest
import com.ixlatix.android.data.network.StartJourneyRequest
import com.ixlatix.android.data.network.TrustInviteDto
import com.ixlatix.android.data.network.TrustedContactDto
import com.ixlatix.android.data.network.UpdateIncidentRequest
import com.ixlatix.android.data.network.UpdatePushTokenRequest
import com.ixlatix.android.data.network.UserDto
import com.ixlatix.android.data.network.VenueCheckInDto
import com.ixlatix.android.data.network.VenueCheckInRequest
import com.ixlatix.android.data.network.VerifyEmailRequest
import com.ixlatix.android.data.network.VerifyPhoneRequest
import com.ixlatix.android.data.notifications.PulseNotificationCategory
import com.ixlatix.android.data.notifications.PulseNotificationDispatcher
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * meshController is optional and every use goes through ?., so without it the mesh broadcasts and
 * message appends are skipped. Because cryptoStore comes after that defaulted parameter, a caller
 * that leaves out the controller has to pass cryptoStore by name.
 */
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
     * The same instance encodes queued payloads and decodes them during replay, and it also reads
     * the relay envelopes. ignoreUnknownKeys lets JSON with extra fields decode. With
     * explicitNulls off, null properties are left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * Held by syncPending, by the mirror fetch in refreshLocalState and by clearSession. A
     * coroutine Mutex is not reentrant, so code that already runs under it (replayPending) calls
     * fetchServerMirrors directly and must never call syncPending or refreshLocalState.
     */
    private val syncMutex = Mutex()

    /**
     * These are the store and monitor flows passed through unchanged. Collectors see every
     * offlineStore.update that the methods below make, including the intermediate SYNCING marks
     * written during a replay.
     */
    val session: Flow<SessionSnapshot> = sessionStore.session
    val offlineState: Flow<AppOfflineSnapshot> = offlineStore.state
    val isOnline: StateFlow<Boolean> = connectivityMonitor.isOnline

    /**
     * Builds the request from the key bundle for the current device id, not from the publicKey
     * argument. When online it tries the server first. Any failure or offline state produces a
     * local-only identity and a queued REGISTER_IDENTITY entry that the next syncPending sends.
     */
    suspend fun registerIdentity(
        pseudonym: String?,
        phoneNumber: String?,
        email: String?,
        deviceLabel: String?,
        publicKey: String?
    ): AuthRegisterResponse {
        // Resolves in this order: the session's deviceId, then the first cached device, then
        // "bootstrap-device". On a fresh install the bundle is therefore created under the last of
        // these, and persistRegisterResponse later rotates keys under the server's id.
        val preparingDeviceId = currentDeviceId()
        val cryptoBundle = cryptoStore.getOrCreateDeviceBundle(preparingDeviceId)
        val request = RegisterRequest(
            pseudonym = pseudonym.orEmpty(),
            phoneNumber = phoneNumber?.takeIf { it.isNotBlank() },
            email = email?.takeIf { it.isNotBlank() },
            deviceLabel = deviceLabel.orEmpty(),
            publicKey = cryptoBundle.publicKey,
            signingPublicKey = cryptoBundle.signingPublicKey,
            signedPreKey = cryptoBundle.signedPreKey,
            signedPreKeySignature = cryptoBundle.signedPreKeySignature,
            recoveryCodeHash = cryptoBundle.recoveryCodeHash
        )

        // This checks connectivity only, not canUseServerSession, because registering needs no
        // existing session. The return inside onSuccess is a non-local return from the inline
        // lambda, so the code below runs only when offline or when the call threw.
        if (isOnline()) {
            runCatching { api.register(request) }
                .onSuccess { response ->
                    persistRegisterResponse(response)
                    return response
                }
        }

        // Offline or failed registration: keep a local-only identity and queue the request for sync.
        val localUserId = localId("user")
        // The phone number and email are stored here as the caller gave them. The request above
        // turns blank values into null.
        val localUser = UserDto(localUserId, pseudonym.orEmpty(), phoneNumber, false, email, false)
        val localDevice = DeviceDto(
            id = preparingDeviceId,
            userId = localUserId,
            label = deviceLabel.orEmpty(),
            publicKey = cryptoBundle.publicKey,
            signingPublicKey = cryptoBundle.signingPublicKey,
            signedPreKey = cryptoBundle.signedPreKey,
            signedPreKeySignature = cryptoBundle.signedPreKeySignature
        )
        // This session is only returned to the caller and is not saved. Its tokens are empty, its
        // status is "LOCAL_ONLY", and it expires at creation time.
        val localSession = SessionDto(
            id = localId("session"),
            accessToken = "",
            refreshToken = "",
            userId = localUserId,
            deviceId = preparingDeviceId,
            status = "LOCAL_ONLY",
            expiresAt = now()
        )
        // The two leading positional arguments are null. The saved device and user ids are what
        // currentDeviceId and currentUserId return from now on, so later local records carry this
        // local user id.
        sessionStore.save(
            SessionSnapshot(
                null,
                null,
                deviceId = preparingDeviceId,
                userId = localUserId,
                pseudonym = pseudonym
            )
        )
        // Contacts and circles already cached are kept, but the device list is replaced by the
        // single local device. The queued entry stores the whole request under the device id, and
        // replay decodes it with the same serializer.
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
        // Nothing triggers syncPending here. The queued registration waits until another action or
        // refreshLocalState runs a replay.
        return AuthRegisterResponse(user = localUser, device = localDevice, session = localSession)
    }

    /**
     * Returns the server user on success. Otherwise it returns the cached user with phoneVerified
     * forced to false, or a new local user named "SOS Noir", and queues VERIFY_PHONE under that
     * user's id.
     */
    suspend fun verifyPhone(verificationCode: String): UserDto {
        val request = VerifyPhoneRequest(verificationCode)
        if (canUseServerSession()) {
            runCatching { api.verifyPhone(request) }.getOrNull()?.let { user ->
                offlineStore.update { snapshot ->
                    snapshot.copy(me = snapshot.me?.copy(user = user))
                }
                // The cached user is replaced only when a cached me exists, because of the ?.copy.
                // The server user is returned either way.
                return user
            }
        }
        // Offline or failed: keep a local user and queue the verification for later sync.
        val user = offlineStore.snapshot().me?.user?.copy(phoneVerified = false)
            ?: UserDto(localId("user"), "SOS Noir", phoneVerified = false)
        // If there is no cached me, me stays null and the fallback user is not stored, but the
        // verification is still queued under its id.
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
        return user
    }

    suspend fun startEmailVerification(email: String?): String {
        // check throws IllegalStateException with the given message when there is no session or no
        // connectivity. Nothing is queued, so email verification has no offline path.
        check(canUseServerSession()) { "Mail-Bestaetigung braucht Serververbindung" }
        // A null or blank email becomes null in the request. The returned challengeToken is what
        // verifyEmail expects.
        return api.startEmail(StartEmailRequest(email.orEmpty().takeIf { it.isNotBlank() })).challengeToken
    }

    /**
     * No session or connectivity check is made, so API errors reach the caller. The cached user is
     * replaced only when a cached me exists.
     */
    suspend fun verifyEmail(challengeToken: String, verificationCode: String): UserDto {
        val user = api.verifyEmail(VerifyEmailRequest(challengeToken, verificationCode))
        offlineStore.update { snapshot -> snapshot.copy(me = snapshot.me?.copy(user = user)) }
        return user
    }

    /**
     * Recovery sends the current device's public key material so the server can bind this device.
     * Errors propagate, and nothing is stored locally at this step.
     */
    suspend fun startEmailRecovery(
        pseudonym: String,
        email: String,
        deviceLabel: String,
    ): RecoveryChallengeResponse {
        val deviceId = currentDeviceId()
        val bundle = cryptoStore.getOrCreateDeviceBundle(deviceId)
        val request = StartEmailRecoveryRequest(
            pseudonym = pseudonym,
            email = email,
            deviceLabel = deviceLabel,
            publicKey = bundle.publicKey,
            signingPublicKey = bundle.signingPublicKey,
            signedPreKey = bundle.signedPreKey,
            signedPreKeySignature = bundle.signedPreKeySignature,
        )
        // The response's challenge token and the emailed code are then passed to
        // completeEmailRecovery.
        return api.startEmailRecovery(request)
    }

    suspend fun completeEmailRecovery(
        challengeToken: String,
        verificationCode: String,
    ): AuthRegisterResponse {
        val request = CompleteEmailRecoveryRequest(
            challengeToken = challengeToken,
            verificationCode = verificationCode,
        )
        // On success persistRegisterResponse saves the session, merges the user into the cache and
        // rotates keys. Its order is explained there.
        val response = api.completeEmailRecovery(request)
        persistRegisterResponse(response)
        return response
    }

    /**
     * Replays the queue and refreshes mirrors first, so the returned me reflects any sync that
     * just succeeded. The fallback is built from the session and not saved; with no ids in the
     * session it carries new random local ids on every call.
     */
    suspend fun fetchMe(): MeResponse {
        refreshLocalState()
        val snapshot = offlineStore.snapshot()
        return snapshot.me ?: buildFallbackMe()
    }

    suspend fun createTrustInvite(inviteeUserId: String?): TrustInviteDto {
        // A blank invitee id becomes null, so the request asks for an open invite.
        val sanitizedInviteeId = inviteeUserId?.takeIf { it.isNotBlank() }
        val request = CreateTrustInviteRequest(inviteeUserId = sanitizedInviteeId)
        // The local code is created before any network call; it stands while the invite is queued,
        // and once the server made the invite, the server's code replaces it.
        val localInviteCode = createLocalInviteCode(type = InviteCodeType.TRUST)
        // Used only on the offline and failure paths. Its status is "syncing" when online and
        // "pending sync" otherwise.
        val pendingInvite = TrustInviteDto(
            id = localId("invite"),
            inviterUserId = currentUserId(),
            inviteeUserId = sanitizedInviteeId,
            inviteCode = localInviteCode.code,
            status = pendingStatusLabel(),
        )
        return if (canUseServerSession()) {
            runCatching { api.createTrustInvite(request) }
                .onSuccess { invite ->
                    val activeInviteCode = localInviteCode.copy(
                        code = invite.inviteCode,
                        status = "active",
                        linkedServerInviteId = invite.id,
                    )
                    // The server's invite is stored with its own code, and the code entry takes
                    // that code, is marked active and linked to the remote id.
                    offlineStore.update {
                        it.copy(
                            lastInvite = invite,
                            inviteCodes = upsertInviteCode(it.inviteCodes, activeInviteCode),
                        )
                    }
                }
                .fold(
                    onSuccess = { invite ->
                        offlineStore.snapshot().lastInvite ?: invite
                    },
                    onFailure = {
                        // The server call failed: keep the invite locally and queue it for sync.
                        offlineStore.update { snapshot ->
                            snapshot.copy(
                                lastInvite = pendingInvite,
                                inviteCodes = upsertInviteCode(snapshot.inviteCodes, localInviteCode),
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
            // Reached with no session or when offline. Offline, syncPending returns at once.
            // Online without a session, the replay still runs and tries the queued request against
            // the server.
            offlineStore.update { snapshot ->
                snapshot.copy(
                    lastInvite = pendingInvite,
                    inviteCodes = upsertInviteCode(snapshot.inviteCodes, localInviteCode),
                    syncOperations = snapshot.syncOperations + createOperation(
                        type = SyncOperationType.CREATE_TRUST_INVITE,
                        entityId = pendingInvite.id,
                        payload = json.encodeToString(CreateTrustInviteRequest.serializer(), request),
                    ),
                )
            }
            syncPending()
            offlineStore.snapshot().lastInvite ?: pendingInvite
        }
    }

    // Accepts a trust or circle invite code: looks up the local code, redeems it against the
    // server when a session is available, and otherwise applies it to the offline store and
    // queues it for sync.
    suspend fun acceptTrustInvite(inviteCode: String): CodeRedeemResult {
        // Codes are compared in trimmed upper case, so " c-ab12cd " matches a stored "C-AB12CD".
        val normalizedCode = inviteCode.trim().uppercase()
        val snapshot = offlineStore.snapshot()
        // Skips records marked "expired" and those whose expiresAt has passed. A record whose
        // expiresAt does not parse counts as not expired.
        val localCode = snapshot.inviteCodes.firstOrNull {
            it.code == normalizedCode && it.status != "expired" && !isInviteCodeExpired(it)
        }
        // Without a local record the type comes from the prefix. "C-AB12CD" is CIRCLE; any other
        // text, including codes without a prefix, is TRUST.
        val inferredType = localCode?.type ?: inferInviteCodeType(normalizedCode)
        // The payload carries the linked server invite id and target circle id. Replay can then
        // redeem with the invite id and swap the local circle for the server one.
        val redeem = RedeemCodePayload(
            code = normalizedCode,
            inviteType = inferredType,
            linkedServerInviteId = localCode?.linkedServerInviteId,
            targetCircleId = localCode?.targetCircleId,
        )
        // Read once before any update. It is used only if the snapshot still has no me when the
        // transform runs.
        val currentMe = offlineStore.snapshot().me ?: buildFallbackMe()

        if (canUseServerSession()) {
            // The TRUST branch yields null, so remoteResult holds a CircleDetailDto? for both
            // types and a TRUST success carries no circle.
            val remoteResult = runCatching {
                when (inferredType) {
                    InviteCodeType.CIRCLE -> api.joinCircleByCode(JoinCircleByCodeRequest(normalizedCode))
                    InviteCodeType.TRUST -> {
                        api.acceptTrustInvite(AcceptTrustInviteRequest(inviteCode = normalizedCode))
                        null
                    }
                }
            }

            // A failed server call falls back to the offline path below.
            if (remoteResult.isSuccess) {
                val remoteCircle = remoteResult.getOrNull()
                offlineStore.update { current ->
                    applyRedeemedInvite(currentMe, inferredType, remoteCircle, normalizedCode, current)
                }
                // Called directly here, outside syncMutex, so a TRUST acceptance's new contact is
                // pulled from the server right away.
                fetchServerMirrors()
                // The server path returns no contact. For TRUST codes both result fields are null.
                return CodeRedeemResult(remoteCircle?.circle)
            }
        }

        // Looks for the newest FRIEND_CONTEXT mesh message that carries this code and uses its
        // sender label, falling back to a generic label.
        val friendLabel = if (inferredType == InviteCodeType.TRUST) {
            resolveFriendLabelForCode(normalizedCode)
        } else {
            null
        }
        // Used as out-parameters: applyLocalInvite stays a pure snapshot transform and stores the
        // circle or contact it built in these holders, which are read after the update.
        val joinedCircle = Ref.ObjectRef<CircleDto?>()
        val addedContact = Ref.ObjectRef<TrustedContactDto?>()
        offlineStore.update { current ->
            applyLocalInvite(currentMe, inferredType, localCode, normalizedCode, joinedCircle, redeem, friendLabel, addedContact, current)
        }
        syncPending()
        return CodeRedeemResult(joinedCircle.element, addedContact.element)
    }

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
        // The fallback is written into the store for CIRCLE codes even when no circle came back,
        // so a missing me becomes the fallback.
        val currentMe = snapshot.me ?: fallbackMe
        // Every record with this code is marked consumed, whatever its type or previous status.
        val updatedInviteCodes = snapshot.inviteCodes.map { inviteCodeRecord ->
            if (inviteCodeRecord.code == inviteCode) {
                inviteCodeRecord.copy(status = "consumed")
            } else {
                inviteCodeRecord
            }
        }
        return when (type) {
            // The redeemed circle is placed first in the merge, so it replaces a cached entry with
            // the same id.
            InviteCodeType.CIRCLE -> snapshot.copy(
                me = redeemedCircle?.let { circleDetail ->
                    currentMe.copy(circles = mergeCircles(circleDetail.circle.asList(), currentMe.circles))
                } ?: currentMe,
                inviteCodes = updatedInviteCodes,
            )
            // TRUST acceptance only consumes the code. The new contact comes from the following
            // fetchServerMirrors.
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
                // Reuses the circle id stored with the code. Otherwise the id is derived from the
                // code, for example "C-AB12CD" gives "local-circle-C-AB12CD", which is the same id
                // redeemCircleSnapshot later looks for.
                val targetCircleId = existingInviteCode?.targetCircleId ?: localCircleIdForCode(inviteCode)
                // The name uses the last four characters of the code ("C-AB12CD" gives "Local
                // circle 12CD"). The status contains "local", so mergeMe keeps this circle while
                // the server does not list it yet.
                val localCircle = CircleDto(
                    targetCircleId,
                    "local-circle-owner",
                    "Local circle ${inviteCode.takeLast(4)}",
                    "local active",
                )
                joinedCircle.element = localCircle
                // The existing circles come first here, so if a circle with this id is already
                // cached, the cached one is kept and the placeholder is dropped.
                val updatedMe = currentMe.copy(circles = mergeCircles(currentMe.circles, listOf(localCircle)))
                // A new record takes the entered code as fixedCode, so the stored code matches
                // what was typed. The record is forced to "local active" and bound to the circle
                // id.
                val updatedInviteCodes = upsertInviteCode(
                    snapshot.inviteCodes,
                    (existingInviteCode ?: createLocalInviteCode(InviteCodeType.CIRCLE, localCircle.id, inviteCode))
                        .copy(status = "local active", targetCircleId = localCircle.id),
                )
                // The entity id is the code itself. The payload is encoded through the reified
                // encodeToString and decoded in replay with RedeemCodePayload.serializer().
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
                // The contact user id is "pending-" plus the first eight characters of the code; a
                // generated "T-AB12CD" is eight characters, so it gives "pending-T-AB12CD". The
                // TRUST replay removes contacts with exactly this value.
                val localContact = TrustedContactDto(
                    localId("contact"),
                    currentMe.user.id,
                    "pending-${inviteCode.take(8)}",
                    contactName ?: "Lokaler Freund ${inviteCode.takeLast(4)}",
                    "local friend",
                )
                addedContact.element = localContact
                // The placeholder has a new random id, and contacts are deduplicated only by id,
                // so entering the same code twice offline adds two placeholders.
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

    /**
     * Creates a local invite code first and derives the circle id from it, so the circle and its
     * code are linked before any network call. The server path needs both the circle and its join
     * code to succeed; otherwise the circle is kept locally and queued.
     */
    suspend fun createCircle(name: String, memberUserIds: List<String>): CircleCreationResult {
        val payload = CreateCircleRequest(name = name, memberUserIds = memberUserIds)
        val currentUserId = currentUserId()
        val current = offlineStore.snapshot()
        val me = current.me ?: buildFallbackMe()

        val localCode = createLocalInviteCode(InviteCodeType.CIRCLE)
        val localCircleId = localCircleIdForCode(localCode.code)
        val initialCircle = CircleDto(
            id = localCircleId,
            ownerUserId = currentUserId,
            name = name,
            status = if (canUseServerSession()) pendingStatusLabel() else "local active"
        )

        // A session-backed attempt keeps the code's own status, which is "active" while online.
        // Otherwise the code becomes "local active" and is tied to the local circle id.
        val pendingCode = localCode.copy(
            status = if (canUseServerSession()) localCode.status else "local active",
            targetCircleId = initialCircle.id
        )

        if (canUseServerSession()) {
            runCatching {
                // Both server calls sit in one runCatching, so a failure in either one sends the
                // method to the queued path below.
                val createdCircle = api.createCircle(payload)
                val createdCode = api.createCircleCode(createdCircle.circle.id, CreateCircleCodeRequest())
                createdCircle to createdCode
            }.onSuccess { (createdCircle, createdCode) ->
                offlineStore.update { snapshot ->
                    applyCreatedCircle(me, initialCircle, createdCircle, pendingCode, createdCode, snapshot)
                }
                // A non-local return from the inline onSuccess, which skips the offline path.
                return CircleCreationResult(
                    circle = createdCircle.circle,
                    inviteCode = createdCode.code
                )
            }
        }

        // No server session or the server request failed: keep the circle locally and sync later.
        offlineStore.update { snapshot ->
            applyPendingCircle(me, initialCircle, pendingCode, payload, snapshot)
        }
        // The queued CREATE_CIRCLE can run right away when online. joinCircleSnapshot then swaps
        // in the server circle and code, and the caller still receives the local ones returned
        // below.
        syncPending()
        return CircleCreationResult(
            circle = initialCircle,
            inviteCode = pendingCode.code
        )
    }

    // Swaps the locally created circle and invite code for the server's versions.
    private fun applyCreatedCircle(
        fallbackMe: MeResponse,
        localCircle: CircleDto,
        detail: CircleDetailDto,
        localCode: LocalInviteCode,
        joinCode: CircleJoinCodeDto,
        snapshot: AppOfflineSnapshot,
    ): AppOfflineSnapshot {
        val me = snapshot.me ?: fallbackMe
        // The circles come from the stored me only, never from the fallback. replaceCircle drops
        // the local entry and any stale copy of the server circle, then appends the server circle.
        val circles = snapshot.me?.circles ?: emptyList()
        val updatedMe = me.copy(circles = replaceCircle(circles, localCircle.id, detail.circle))
        val otherCodes = snapshot.inviteCodes.filter { it.id != localCode.id }
        return snapshot.copy(
            me = updatedMe,
            inviteCodes = upsertInviteCode(
                otherCodes,
                localCode.copy(
                    code = joinCode.code,
                    expiresAt = joinCode.expiresAt,
                    status = joinCode.status.lowercase(Locale.ROOT),
                    targetCircleId = detail.circle.id,
                ),
            ),
        )
    }

    // Stores a circle that is not yet synced and queues its creation.
    internal fun applyPendingCircle(
        fallbackMe: MeResponse,
        localCircle: CircleDto,
        localCode: LocalInviteCode,
        request: CreateCircleRequest,
        snapshot: AppOfflineSnapshot,
    ): AppOfflineSnapshot {
        // The circle id doubles as the queue entity id. joinCircleSnapshot later uses it to find
        // both the circle and the code whose targetCircleId matches it.
        val me = snapshot.me ?: fallbackMe
        return snapshot.copy(
            me = me.copy(circles = mergeCircles(me.circles, listOf(localCircle))),
            inviteCodes = upsertInviteCode(snapshot.inviteCodes, localCode),
            syncOperations = snapshot.syncOperations + createOperation(
                SyncOperationType.CREATE_CIRCLE,
                entityId = localCircle.id,
                payload = json.encodeToString(CreateCircleRequest.serializer(), request),
            ),
        )
    }

    /**
     * Never calls the server directly. The journey is stored under a local id and queued, and then
     * the queue is replayed. Only the first selected circle goes to the server; coordinates,
     * friend ids and the full circle list stay only in the local record.
     */
    suspend fun startJourney(
        origin: JourneyLocationPoint,
        destination: JourneyLocationPoint,
        etaMinutes: Int,
        selectedFriendIds: List<String>,
        selectedCircleIds: List<String>,
    ): JourneySessionDto {
        val primaryCircleId = selectedCircleIds.firstOrNull()
        val request = StartJourneyRequest(
            originLabel = origin.label,
            destinationLabel = destination.label,
            etaMinutes = etaMinutes,
            circleId = primaryCircleId?.takeIf { it.isNotBlank() },
        )
        val localJourney = JourneySessionDto(
            id = localId("journey"),
            userId = currentUserId(),
            circleId = primaryCircleId,
            originLabel = origin.label,
            destinationLabel = destination.label,
            etaMinutes = etaMinutes,
            status = pendingStatusLabel(),
            originLatitude = origin.latitude,
            originLongitude = origin.longitude,
            destinationLatitude = destination.latitude,
            destinationLongitude = destination.longitude,
            friendUserIds = selectedFriendIds,
            selectedCircleIds = selectedCircleIds,
        )

        // The new local id matches no entry, so replaceJourney appends the journey and drops the
        // oldest entries beyond 20.
        offlineStore.update { snapshot ->
            snapshot.copy(
                journeys = replaceJourney(snapshot.journeys, localJourney.id, localJourney),
                syncOperations = snapshot.syncOperations + createOperation(
                    SyncOperationType.START_JOURNEY,
                    entityId = localJourney.id,
                    payload = json.encodeToString(StartJourneyRequest.serializer(), request),
                ),
            )
        }

        // When online, START_JOURNEY runs here. arriveJourneySnapshot then swaps the local journey
        // for the server one under the server id, and replaceJourney carries over the coordinates
        // and lists the server left empty.
        syncPending()

        notificationDispatcher.notifyLocalEvent(
            deliveryKey = "journey:${localJourney.id}:started",
            category = PulseNotificationCategory.JOURNEY,
            title = "Heimweg gestartet",
            body = "PulseNoir verfolgt deinen Heimweg nach ${localJourney.destinationLabel}.",
        )
        // The broadcast uses the local journey id, even if the replay above has already replaced
        // it with a server id.
        meshController?.broadcastJourneyStatus(
            journeyId = localJourney.id,
            circleId = localJourney.circleId ?: selectedCircleIds.firstOrNull(),
            destinationLabel = localJourney.destinationLabel,
            status = "STARTED",
        )

        // If the replay replaced the journey, no entry with the local id remains, and the locally
        // built journey is returned instead of the server one.
        return offlineStore.snapshot().journeys.firstOrNull { it.id == localJourney.id } ?: localJourney
    }

    /**
     * Only a server id is sent directly. A "local-" id always takes the queued path, and its
     * ARRIVE_JOURNEY entry is re-pointed to the server id once START_JOURNEY has synced.
     */
    suspend fun arriveJourney(journeyId: String): JourneySessionDto? {
        if (canUseServerSession() && !journeyId.startsWith("local-")) {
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
                    deliveryKey = "journey:${remoteJourney.id}:arrived",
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
                // The server journey was just appended by replaceJourney, so this lookup finds it.
                return offlineStore.snapshot().journeys.firstOrNull { it.id == remoteJourney.id }
            }
        }

        // Server unavailable or failed: record the arrival locally and queue it for sync
        val currentJourney = offlineStore.snapshot().journeys.firstOrNull { it.id == journeyId } ?: return null
        val online = isOnline()
        val loggedIn = sessionStore.snapshot().hasServerSession
        // "syncing" while online and "arrived" offline. arriveJourneySnapshot keeps this local
        // status while the arrival is still queued.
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
                    // A "local-" journey is queued only when a session exists, online or not.
                    // Logged out, the arrival stays purely local. Every other id is queued.
                    if (!(journeyId.startsWith("local-") && !loggedIn)) {
                        // Replay calls arriveJourney with the entity id, which START_JOURNEY's
                        // replay may have re-pointed. Because entries run in queue order, a START
                        // queued earlier is handled before this arrival.
                        add(createOperation(SyncOperationType.ARRIVE_JOURNEY, journeyId, journeyId))
                    }
                },
            )
        }
        syncPending()
        notificationDispatcher.notifyLocalEvent(
            deliveryKey = "journey:$journeyId:arrived-local",
            category = PulseNotificationCategory.JOURNEY,
            title = "Sicher angekommen",
            body = "PulseNoir synchronisiert deine Ankunft, sobald es moeglich ist.",
        )
        // Falls back to the first selected circle when the journey has no primary circle id, the
        // same fallback startJourney uses.
        meshController?.broadcastJourneyStatus(
            journeyId = journeyId,
            circleId = currentJourney.circleId ?: currentJourney.selectedCircleIds.firstOrNull(),
            destinationLabel = currentJourney.destinationLabel,
            status = "ARRIVED",
        )
        return offlineStore.snapshot().journeys.firstOrNull { it.id == journeyId }
    }

    /**
     * Panic is always recorded locally first under a local incident id, with a request marked
     * localOnly. The replay then sends ARM_PANIC, and replaceIncidentSync swaps in the server
     * incident.
     */
    suspend fun armPanic(sessionId: String?, lastKnownLocation: String?): IncidentDetailResponse {
        val request = CreateIncidentRequest(
            sessionId = sessionId?.takeIf { it.isNotBlank() },
            lastKnownLocation = lastKnownLocation?.takeIf { it.isNotBlank() },
            localOnly = true,
        )
        val response = localIncidentDetail(
            status = "PANIC_ARMED",
            severity = "high",
            location = lastKnownLocation,
            connectivityStage = pendingConnectivityLabel(),
            nextAction = "Sync pending",
            nextUserAction = "Stay reachable and keep moving.",
        ).also { incident ->
            offlineStore.update { current ->
                current.copy(
                    incidents = replaceIncidentListItem(current.incidents, incident.incident.toListItem()),
                    lastIncident = incident,
                    syncOperations = current.syncOperations + createOperation(
                        type = SyncOperationType.ARM_PANIC,
                        entityId = incident.incident.id,
                        payload = json.encodeToString(CreateIncidentRequest.serializer(), request),
                    ),
                )
            }
        }
        syncPending()
        notificationDispatcher.notifyLocalEvent(
            deliveryKey = "panic:${response.incident.id}",
            category = PulseNotificationCategory.SAFETY,
            title = "Panikmodus aktiviert",
            body = "Der Panikmodus wurde lokal vorbereitet.",
        )
        // Once the replay has synced, lastIncident is the server incident, so the caller may
        // receive that instead of the local one.
        return offlineStore.snapshot().lastIncident ?: response
    }

    suspend fun triggerSos(sessionId: String?, lastKnownLocation: String?): IncidentDetailResponse {
        // Whether the incident is marked local-only depends only on connectivity, so with no
        // session but online the incident reads as not local-only and "syncing".
        val localOnly = !isOnline()
        val request = CreateIncidentRequest(
            sessionId = sessionId?.takeIf { it.isNotBlank() },
            lastKnownLocation = lastKnownLocation?.takeIf { it.isNotBlank() },
            localOnly = false,
        )
        val response = localIncidentDetail(
            status = "SOS_TRIGGERED",
            severity = "critical",
            location = lastKnownLocation,
            connectivityStage = if (localOnly) "queued" else pendingConnectivityLabel(),
            nextAction = if (localOnly) "Local relay active" else "Sync pending",
            nextUserAction = "Remain visible and wait for acknowledgement.",
            localOnly = localOnly,
        ).also { incident ->
            offlineStore.update { current ->
                current.copy(
                    incidents = replaceIncidentListItem(current.incidents, incident.incident.toListItem()),
                    notifications = (current.notifications + NotificationDto(
                        id = localId("notification"),
                        incidentId = incident.incident.id,
                        title = "SOS queued",
                        body = if (localOnly) "SOS is running locally and will sync when internet returns." else "SOS will sync immediately.",
                        status = if (localOnly) "pending sync" else pendingStatusLabel(),
                    )).distinctBy { it.id }.takeLast(30),
                    lastIncident = incident,
                    syncOperations = current.syncOperations + createOperation(
                        type = SyncOperationType.TRIGGER_SOS,
                        entityId = incident.incident.id,
                        payload = json.encodeToString(CreateIncidentRequest.serializer(), request),
                    ),
                )
            }
        }
        syncPending()
        notificationDispatcher.notifyLocalEvent(
            deliveryKey = "sos:${response.incident.id}",
            category = PulseNotificationCategory.SAFETY,
            title = "SOS ausgelost",
            body = if (localOnly) "SOS laeuft lokal und wird spaeter synchronisiert." else "SOS wurde zur Synchronisation vorbereitet.",
        )
        // As in armPanic, after a successful replay this returns the server incident from
        // lastIncident.
        return offlineStore.snapshot().lastIncident ?: response
    }

    // Closes an incident on the server when possible; otherwise records the cancellation in the
    // offline store. Returns the latest incident from the offline snapshot.
    suspend fun cancelIncident(incidentId: String): IncidentDetailResponse? {
        val request = UpdateIncidentRequest(type = "CANCELLED")
        if (canUseServerSession() && !incidentId.startsWith("local-")) {
            val response = runCatching { api.updateIncident(incidentId, request) }.getOrNull()
            if (response != null) {
                // The server response replaces the list item with the same id, becomes
                // lastIncident, and re-points any cancellation queued under the id.
                replaceIncidentSync(incidentId, response)
                offlineStore.update { snapshot ->
                    snapshot.copy(
                        notifications = snapshot.notifications.map { notification ->
                            if (notification.incidentId == response.incident.id) {
                                notification.copy(
                                    title = "SOS zurueckgenommen",
                                    body = "Der Vorfall wurde zurueckgenommen.",
                                    status = "ACKNOWLEDGED"
                                )
                            } else {
                                notification
                            }
                        }
                    )
                }
                return offlineStore.snapshot().lastIncident
            }
        }

        // The cancelled record copies user, device, severity, location and the localOnly flag from
        // the current lastIncident. With no lastIncident, ids come from the session and the
        // severity is "INFO".
        val previous = offlineStore.snapshot().lastIncident
        val localIncident = previous?.incident
        // Without a server session a local incident's cancellation stays local. With one it is
        // queued, offline too, and follows the incident to its server id once that has synced.
        val skipSync = incidentId.startsWith("local-") && !sessionStore.snapshot().hasServerSession
        // The cancelled record keeps the requested id and has empty events and acknowledgements.
        // connectivityStage is "syncing" or "queued" depending on connectivity.
        val localResponse = IncidentDetailResponse(
            incident = SafetyIncidentDto(
                id = incidentId,
                userId = localIncident?.userId ?: currentUserId(),
                deviceId = localIncident?.deviceId ?: currentDeviceId(),
                status = "CANCELLED",
                severity = localIncident?.severity ?: "INFO",
                localOnly = localIncident?.localOnly ?: false,
                nextAction = "Incident closed",
                nextUserAction = "SOS zurueckgenommen.",
                connectivityStage = if (isOnline()) {
                    "syncing"
                } else {
                    "queued"
                },
                lastKnownLocation = localIncident?.lastKnownLocation
            ),
            events = emptyList(),
            operatorAcks = emptyList()
        )
        offlineStore.update { snapshot ->
            cancelIncidentSnapshot(localResponse, skipSync, incidentId, request, snapshot)
        }
        syncPending()
        notificationDispatcher.notifyLocalEvent(
            deliveryKey = "incident:$incidentId:cancelled",
            category = PulseNotificationCategory.SAFETY,
            title = "SOS zurueckgenommen",
            body = "Der Vorfall wurde beendet."
        )
        return offlineStore.snapshot().lastIncident
    }

    // Applies a cancelled incident to the offline snapshot and queues the cancel request unless skipSync is set.
    private fun cancelIncidentSnapshot(
        response: IncidentDetailResponse,
        skipSync: Boolean,
        incidentId: String,
        request: UpdateIncidentRequest,
        snapshot: AppOfflineSnapshot,
    ): AppOfflineSnapshot {
        return snapshot.copy(
            incidents = replaceIncidentListItem(snapshot.incidents, response.incident.toListItem()),
            notifications = snapshot.notifications.map { notification ->
                if (notification.incidentId == incidentId) {
                    // The label is read from connectivity at the time the transform runs, just
                    // like the status set on the incident above.
                    notification.copy(title = "SOS zurueckgenommen", body = "Der Vorfall wurde lokal beendet und wird synchronisiert.", status = if (isOnline()) "syncing" else "pending sync")
                } else {
                    notification
                }
            },
            lastIncident = response,
            syncOperations = if (skipSync) snapshot.syncOperations else snapshot.syncOperations + createOperation(SyncOperationType.CANCEL_INCIDENT, incidentId, json.encodeToString(request)),
        )
    }

    /**
     * Both list methods replay and refresh first, so they return the merged view: server entries
     * plus local ones, at most 30.
     */
    suspend fun listIncidents(): List<SafetyIncidentListItemDto> {
        refreshLocalState()
        return offlineStore.snapshot().incidents
    }

    suspend fun listNotifications(): List<NotificationDto> {
        refreshLocalState()
        return offlineStore.snapshot().notifications
    }

    suspend fun acknowledgeNotification(notificationId: String): NotificationDto {
        // The transform's result snapshot is used to read back the updated entry.
        val updatedSnapshot = offlineStore.update { snapshot ->
            snapshot.copy(
                notifications = snapshot.notifications.map { entry ->
                    if (entry.id == notificationId) entry.copy(status = "ACKNOWLEDGED") else entry
                },
                syncOperations = if (notificationId.startsWith("local-")) snapshot.syncOperations else snapshot.syncOperations + createOperation(
                    type = SyncOperationType.ACK_NOTIFICATION,
                    entityId = notificationId,
                    payload = notificationId,
                ),
            )
        }
        // first throws NoSuchElementException when no notification has this id. The store update
        // above has already been applied by then.
        val notification = updatedSnapshot.notifications.first { entry -> entry.id == notificationId }
        syncPending()
        return notification
    }

    /**
     * Stores a placeholder check-in and queues it. The venueId is "pending-" plus the first eight
     * characters of the session id, and the server check-in replaces lastVenueCheckIn when the
     * replay succeeds.
     */
    suspend fun checkInVenue(venueSessionId: String): VenueCheckInDto {
        val request = VenueCheckInRequest(venueSessionId = venueSessionId)
        val response = VenueCheckInDto(
            id = localId("venue-checkin"),
            venueId = "pending-${venueSessionId.take(8)}",
            venueSessionId = venueSessionId,
            venueName = "Pending venue sync",
        )

        offlineStore.update { snapshot ->
            snapshot.copy(
                lastVenueCheckIn = response,
                syncOperations = snapshot.syncOperations + createOperation(
                    type = SyncOperationType.CHECK_IN_VENUE,
                    entityId = response.id,
                    payload = json.encodeToString(request),
                ),
            )
        }
        syncPending()
        notificationDispatcher.notifyLocalEvent(
            deliveryKey = "venue:${response.id}",
            category = PulseNotificationCategory.VENUE,
            title = "Venue Check-in",
            body = "Dein Check-in wurde gespeichert.",
        )

        return offlineStore.snapshot().lastVenueCheckIn ?: response
    }

    // Waits for a running replay, so no sync writes the old account's data back afterwards.
    suspend fun clearSession() = syncMutex.withLock {
        sessionStore.clear()
        // The session is cleared before the cache is reset, and the replay loop can only start
        // again after this lock is released.
        offlineStore.save(AppOfflineSnapshot())
    }

    suspend fun syncPushToken(pushToken: String) {
        val deviceId = currentDeviceId()
        if (canUseServerSession()) {
            // A failed or skipped upload is neither queued nor retried, so the server keeps the
            // old token until this is called again.
            runCatching { api.updatePushToken(deviceId, UpdatePushTokenRequest(pushToken)) }
        }
        // The cached device list is updated even when the server call was skipped or failed.
        offlineStore.update { snapshot ->
            val me = snapshot.me ?: return@update snapshot
            snapshot.copy(
                me = me.copy(
                    devices = me.devices.map { device ->
                        if (device.id == deviceId) device.copy(pushToken = pushToken) else device
                    }
                )
            )
        }
    }

    suspend fun rotateKeys() {
        val deviceId = currentDeviceId()
        // The local bundle is rotated before the upload. If the upload is skipped or fails, the
        // device holds keys that were never published, and nothing is queued to retry.
        val bundle = cryptoStore.rotateBundle(deviceId)
        if (canUseServerSession()) {
            runCatching {
                api.rotateDeviceKeys(
                    deviceId,
                    RotateDeviceKeysRequest(
                        bundle.publicKey,
                        bundle.signingPublicKey,
                        bundle.signedPreKey,
                        bundle.signedPreKeySignature
                    )
                )
            }
        }
    }

    /**
     * Delegates to the crypto store.
     */
    suspend fun recoveryCode(): String? = cryptoStore.recoveryCode()

    // Replays queued offline operations against the server and writes the outcome into the offline store.
    // One replay at a time: a second caller waits and then finds the finished entries gone, so
    // no operation is sent twice and the queue order holds.
    suspend fun syncPending(): Unit = syncMutex.withLock { replayPending() }

    private suspend fun replayPending() {
        // Checks connectivity only, not the session, so a queued REGISTER_IDENTITY can run before
        // any server session exists.
        if (!isOnline()) return

        // Entries left in SYNCING are not picked up by this filter.
        val operations = offlineStore.snapshot().syncOperations
            .filter { it.status == SyncStatus.PENDING || it.status == SyncStatus.FAILED }

        // Operations run one at a time in snapshot order. A failure only marks that entry and the
        // loop goes on with the next one. Each entry is read again first, so an id that an earlier
        // replay re-pointed to the server's id is the one sent.
        operations.forEach { queued ->
            val operation = offlineStore.snapshot().syncOperations.firstOrNull { it.id == queued.id } ?: return@forEach
            // The entry is marked SYNCING before the call, so collectors can show progress. The
            // retry count is carried over unchanged.
            markOperation(operation.id, SyncStatus.SYNCING, operation.retryCount)
            runCatching {
                when (operation.type) {
                    SyncOperationType.REGISTER_IDENTITY -> {
                        val payload = json.decodeFromString(RegisterRequest.serializer(), operation.payload)
                        val response = api.register(payload)
                        // Saving the returned session lets later entries in the same loop pass
                        // canUseServerSession-dependent checks elsewhere, and it also rotates keys
                        // under the server device id.
                        persistRegisterResponse(response)
                    }

                    SyncOperationType.VERIFY_PHONE -> {
                        val payload = json.decodeFromString(VerifyPhoneRequest.serializer(), operation.payload)
                        val user = api.verifyPhone(payload)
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
                            // The server's invite and code replace the local ones: only the
                            // server's code can be redeemed there.
                            current.copy(
                                lastInvite = invite,
                                inviteCodes = if (pendingLocal == null) {
                                    // With no unlinked local TRUST code, the list stays unchanged.
                                    current.inviteCodes
                                } else {
                                    upsertInviteCode(
                                        current.inviteCodes,
                                        pendingLocal.copy(code = invite.inviteCode, status = "active", linkedServerInviteId = invite.id),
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
                                // Built outside the update transform and used only when the
                                // snapshot has no me at that moment.
                                val response = buildFallbackMe()
                                offlineStore.update { current ->
                                    redeemCircleSnapshot(response, current, payload, circle.circle)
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
                                        // The local placeholder friend gives way to the server's
                                        // contact, which the mirror fetch brings.
                                        me = current.me?.let { me -> me.copy(contacts = me.contacts.filterNot { it.contactUserId == "pending-${payload.code.take(8)}" }) },
                                        inviteCodes = current.inviteCodes.map { item ->
                                            if (item.code == payload.code) {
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
                        // The queue entity id is the local circle id. joinCircleSnapshot uses it
                        // to replace the circle and its code and to re-point queued journeys.
                        val circle = api.createCircle(payload)
                        val joinCode = api.createCircleCode(
                            circleId = circle.circle.id,
                            request = CreateCircleCodeRequest(),
                        )
                        val response = buildFallbackMe()
                        offlineStore.update { current ->
                            joinCircleSnapshot(response, current, operation, circle.circle, joinCode)
                        }
                    }

                    SyncOperationType.START_JOURNEY -> {
                        val payload = json.decodeFromString(StartJourneyRequest.serializer(), operation.payload)
                        val journey = api.startJourney(payload)
                        // Replaces the local journey and re-points a queued ARRIVE_JOURNEY to the
                        // server id. For example, START (local-journey-X) returns "j1", the queued
                        // ARRIVE's entityId becomes "j1", and when the loop re-reads that entry it
                        // calls arriveJourney("j1").
                        offlineStore.update { current ->
                            arriveJourneySnapshot(current, operation, journey)
                        }
                    }

                    SyncOperationType.ARRIVE_JOURNEY -> {
                        val journey = api.arriveJourney(operation.entityId)
                        // Stores the server journey under the entity id that was called. Arrival
                        // notifications still marked pending or syncing are matched by title only,
                        // so all of them are acknowledged, not only this journey's.
                        offlineStore.update { current ->
                            current.copy(
                                journeys = replaceJourney(current.journeys, operation.entityId, journey),
                                notifications = current.notifications.map { notification ->
                                    if (notification.title == "Sicher angekommen" &&
                                        (notification.status.equals("pending sync", true) || notification.status.equals("syncing", true))
                                    ) {
                                        notification.copy(
                                            body = "Dein Circle wurde ueber deine Ankunft informiert.",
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
                        // The entity id is the local incident id, so the local list item is
                        // removed and the server item appended. A queued cancellation is
                        // re-pointed to the server id before the loop reaches it.
                        replaceIncidentSync(operation.entityId, incident)
                    }

                    SyncOperationType.TRIGGER_SOS -> {
                        val payload = json.decodeFromString(CreateIncidentRequest.serializer(), operation.payload)
                        val incident = api.triggerSos(payload)
                        replaceIncidentSync(operation.entityId, incident)
                    }

                    SyncOperationType.CANCEL_INCIDENT -> {
                        val payload = json.decodeFromString(UpdateIncidentRequest.serializer(), operation.payload)
                        // The entity id may already be the server id if the incident's creation
                        // synced earlier in this or a previous loop.
                        val incident = api.updateIncident(operation.entityId, payload)
                        replaceIncidentSync(operation.entityId, incident)
                    }

                    SyncOperationType.CHECK_IN_VENUE -> {
                        val payload = json.decodeFromString(VenueCheckInRequest.serializer(), operation.payload)
                        val venueCheckIn = api.checkInVenue(payload)
                        offlineStore.update { current -> current.copy(lastVenueCheckIn = venueCheckIn) }
                    }

                    SyncOperationType.ACK_NOTIFICATION -> {
                        // The server notification replaces the local entry with the same id. Only
                        // non-local ids are ever queued for this.
                        val notification = api.acknowledgeNotification(operation.entityId)
                        offlineStore.update { current ->
                            current.copy(
                                notifications = current.notifications.map {
                                    if (it.id == operation.entityId) notification else it
                                },
                            )
                        }
                    }
                }
            }.onSuccess {
                // Only a successful run removes the entry. A failure below keeps it for the next
                // replay.
                removeOperation(operation.id)
            }.onFailure {
                // The retry count increases by one on each failure (0 becomes 1, then 2). The
                // filter above does not read it, so FAILED entries are tried again on every
                // replay.
                markOperation(operation.id, SyncStatus.FAILED, operation.retryCount + 1)
            }
        }

        // Runs after every non-empty or empty loop while the mutex is still held. It returns early
        // itself when there is no session.
        fetchServerMirrors()
    }

    /**
     * Swaps the local circle for the server circle, marks the code consumed, and updates queued
     * journeys that pointed at the local circle. The local id is the stored target or the one
     * derived from the code, the same rule applyLocalInvite used.
     */
    private fun redeemCircleSnapshot(
        response: MeResponse,
        snapshot: AppOfflineSnapshot,
        payload: RedeemCodePayload,
        serverCircle: CircleDto,
    ): AppOfflineSnapshot = snapshot.copy(
        me = (snapshot.me ?: response).copy(circles = replaceCircle(snapshot.me?.circles.orEmpty(), payload.targetCircleId ?: localCircleIdForCode(payload.code), serverCircle)),
        inviteCodes = snapshot.inviteCodes.map {
            if (it.code == payload.code) it.copy(status = "consumed") else it
        },
        syncOperations = repointQueuedJourneys(snapshot.syncOperations, payload.targetCircleId ?: localCircleIdForCode(payload.code), serverCircle.id),
    )

    /**
     * Runs after CREATE_CIRCLE replay. The local circle is replaced by the server circle, and the
     * local code linked to the local circle id takes the server code, expiry and status.
     */
    private fun joinCircleSnapshot(
        response: MeResponse,
        snapshot: AppOfflineSnapshot,
        operation: SyncOperation,
        serverCircle: CircleDto,
        serverInvite: CircleJoinCodeDto,
    ): AppOfflineSnapshot {
        val mergedMe = snapshot.me ?: response
        // The code is found through targetCircleId, which createCircle set to the local circle id
        // used as the entity id.
        val localInvite = snapshot.inviteCodes.firstOrNull {
            it.targetCircleId == operation.entityId && it.type == InviteCodeType.CIRCLE
        }

        return snapshot.copy(
            me = mergedMe.copy(circles = replaceCircle(snapshot.me?.circles.orEmpty(), operation.entityId, serverCircle)),
            inviteCodes = if (localInvite == null) {
                snapshot.inviteCodes
            } else {
                upsertInviteCode(
                    inviteCodes = snapshot.inviteCodes.filterNot { it.id == localInvite.id },
                    inviteCode = localInvite.copy(
                        code = serverInvite.code,
                        expiresAt = serverInvite.expiresAt,
                        status = serverInvite.status.lowercase(),
                        targetCircleId = serverCircle.id,
                    ),
                )
            },
            syncOperations = repointQueuedJourneys(snapshot.syncOperations, operation.entityId, serverCircle.id),
        )
    }

    /** Queued journeys shared with a local circle are re-pointed to its server circle id. */
    private fun repointQueuedJourneys(operations: List<SyncOperation>, localCircleId: String, serverCircleId: String) = operations.map {
        // Every START_JOURNEY payload is decoded here, whether or not it refers to this circle.
        val start = if (it.type == SyncOperationType.START_JOURNEY) json.decodeFromString(StartJourneyRequest.serializer(), it.payload) else null
        if (start != null && start.circleId == localCircleId) {
            it.copy(payload = json.encodeToString(StartJourneyRequest.serializer(), start.copy(circleId = serverCircleId)))
        } else {
            it
        }
    }

    /**
     * Despite its name, this handles START_JOURNEY replay. It stores the server journey in place
     * of the local one and re-points any queued arrival to the server id.
     */
    private fun arriveJourneySnapshot(
        snapshot: AppOfflineSnapshot,
        operation: SyncOperation,
        serverJourney: JourneySessionDto,
    ): AppOfflineSnapshot {
        val localJourney = snapshot.journeys.firstOrNull { it.id == operation.entityId }
        val hasPendingArrive = snapshot.syncOperations.any {
            it.type == SyncOperationType.ARRIVE_JOURNEY && it.entityId == operation.entityId
        }
        // While an arrival is still queued, keep the locally known status.
        val mergedJourney = if (localJourney != null && hasPendingArrive) {
            // For example, a journey marked "arrived" locally with ARRIVE still queued keeps
            // "arrived" instead of the server's started status.
            serverJourney.copy(status = localJourney.status)
        } else {
            serverJourney
        }

        return snapshot.copy(
            journeys = replaceJourney(snapshot.journeys, operation.entityId, mergedJourney),
            syncOperations = snapshot.syncOperations.map {
                if (it.type == SyncOperationType.ARRIVE_JOURNEY && it.entityId == operation.entityId) {
                    it.copy(entityId = serverJourney.id)
                } else {
                    it
                }
            },
        )
    }

    /**
     * When online with a session, the mirrors are fetched twice: once at the end of the replay and
     * once more here. Offline, the replay returns early and this fetch returns early too.
     */
    suspend fun refreshLocalState() {
        syncPending()
        syncMutex.withLock { fetchServerMirrors() }
    }

    private suspend fun fetchServerMirrors() {
        // The fetch needs both a session and connectivity.
        if (!canUseServerSession()) {
            return
        }
        // Failures are ignored; the local snapshot stays as it is.
        runCatching {
            // All three calls and the merge share one runCatching, so any single failure leaves
            // the notifications, incidents and me unchanged.
            val meResponse = api.getMe()
            val serverIncidents = api.listIncidents()
            val serverNotifications = api.listNotifications()
            // Relay notifications are imported into the mesh store before the offline cache is
            // updated. The mesh store's importedNotificationIds keeps the import from repeating on
            // later fetches.
            importMeshRelayNotifications(serverNotifications)
            // Every fetched notification is handed to the dispatcher on each fetch.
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

    /**
     * The session is saved first, so rotateKeys afterwards finds the server device id through
     * currentDeviceId and passes the session check for its upload.
     */
    private suspend fun persistRegisterResponse(response: AuthRegisterResponse) {
        sessionStore.save(
            SessionSnapshot(
                accessToken = response.session.accessToken,
                refreshToken = response.session.refreshToken,
                deviceId = response.device.id,
                userId = response.user.id,
                pseudonym = response.user.pseudonym,
            ),
        )
        offlineStore.update { snapshot ->
            snapshot.copy(me = mergeMe(response.toMeResponse(), snapshot.me))
        }
        // The key bundle was made before the server named this device; keys under the server's
        // device id are made and published, so what is encrypted for this device can be read.
        rotateKeys()
    }

    /**
     * Swaps an incident stored under one id for the server detail under another. The list is
     * deduplicated and cut to the newest 30, and lastIncident becomes this detail even if another
     * incident was newer.
     */
    private suspend fun replaceIncidentSync(localId: String, detail: IncidentDetailResponse) {
        offlineStore.update { snapshot ->
            snapshot.copy(
                incidents = (snapshot.incidents.filterNot { it.id == localId } + detail.incident.toListItem())
                    .distinctBy { it.id }
                    .takeLast(30),
                lastIncident = detail,
                // A cancellation queued under the local id is re-pointed to the server incident.
                syncOperations = snapshot.syncOperations.map {
                    if (it.type == SyncOperationType.CANCEL_INCIDENT && it.entityId == localId) it.copy(entityId = detail.incident.id) else it
                },
            )
        }
    }

    private suspend fun markOperation(id: String, status: SyncStatus, retryCount: Int) {
        offlineStore.update { snapshot ->
            snapshot.copy(
                syncOperations = snapshot.syncOperations.map {
                    // An id that is no longer in the queue leaves the list unchanged.
                    if (it.id == id) it.copy(status = status, retryCount = retryCount) else it
                },
            )
        }
    }

    private suspend fun removeOperation(id: String) {
        offlineStore.update { snapshot ->
            snapshot.copy(syncOperations = snapshot.syncOperations.filterNot { it.id == id })
        }
    }

    /**
     * Each entry gets a "local-sync-" UUID id and an ISO-8601 creation instant. The remaining
     * SyncOperation fields keep their defaults.
     */
    private fun createOperation(type: SyncOperationType, entityId: String, payload: String): SyncOperation =
        SyncOperation(
            id = localId("sync"),
            type = type,
            entityId = entityId,
            payload = payload,
            createdAt = now(),
        )

    /**
     * The server's user and devices win. For example, a local circle with status "local active" or
     * "pending sync" is kept, while one with "syncing" contains neither word and is dropped when
     * the server does not list it.
     */
    private fun mergeMe(server: MeResponse, local: MeResponse?): MeResponse {
        if (local == null) {
            return server
        }
        // Only contacts and circles not yet confirmed by the server are kept from the local copy.
        val pendingContacts = local.contacts.filter {
            it.relationshipStatus.contains("PENDING", ignoreCase = true) ||
                it.relationshipStatus.contains("LOCAL", ignoreCase = true)
        }
        val pendingCircles = local.circles.filter {
            it.status.contains("PENDING", ignoreCase = true) ||
                it.status.contains("LOCAL", ignoreCase = true)
        }
        return server.copy(
            contacts = mergeContacts(server.contacts, pendingContacts),
            circles = mergeCircles(server.circles, pendingCircles),
            trustedDevices = (server.trustedDevices + local.trustedDevices).distinctBy { it.id },
            globalChatDevices = (server.globalChatDevices + local.globalChatDevices).distinctBy { it.id },
        )
    }

    /**
     * distinctBy keeps the first occurrence, so primary wins on duplicate ids. Every caller passes
     * the preferred list first.
     */
    private fun mergeContacts(
        primary: List<TrustedContactDto>,
        secondary: List<TrustedContactDto>,
    ): List<TrustedContactDto> =
        (primary + secondary).distinctBy { it.id }

    private fun mergeCircles(
        primary: List<CircleDto>,
        secondary: List<CircleDto>,
    ): List<CircleDto> =
        (primary + secondary).distinctBy { it.id }

    /**
     * For example, [A, local-X, B] with local-X replaced by S gives [A, B, S]. The replacement
     * always ends last, and only the newest 20 are kept.
     */
    private fun replaceCircle(
        circles: List<CircleDto>,
        localId: String,
        replacement: CircleDto,
    ): List<CircleDto> =
        (circles.filterNot { it.id == localId || it.id == replacement.id } + replacement)
            .distinctBy { it.id }
            .takeLast(20)

    /**
     * Only local-id entries are kept from the cache. Because takeLast(30) keeps the tail, 30
     * server items plus 2 local items drop the first 2 server items.
     */
    private fun mergeIncidents(
        primary: List<SafetyIncidentListItemDto>,
        secondary: List<SafetyIncidentListItemDto>,
    ): List<SafetyIncidentListItemDto> =
        (primary + secondary.filter { it.id.startsWith("local-") })
            .distinctBy { it.id }
            .takeLast(30)

    /**
     * Follows the same rule as incidents. Local notifications such as the arrival and SOS notices
     * survive the merge, while cached server notifications are replaced by the fetched list.
     */
    private fun mergeNotifications(
        primary: List<NotificationDto>,
        secondary: List<NotificationDto>,
    ): List<NotificationDto> =
        (primary + secondary.filter { it.id.startsWith("local-") })
            .distinctBy { it.id }
            .takeLast(30)

    private suspend fun importMeshRelayNotifications(notifications: List<NotificationDto>) {
        val meshNotifications = notifications.filter { it.type == "MESH_RELAY" }
        if (meshNotifications.isEmpty()) {
            return
        }
        // Relay content is decrypted for this device's id, so the keys rotated under the server
        // device id must be in place.
        val ownDeviceId = currentDeviceId()
        // The store update returns the resulting snapshot, and its "server-" messages are what the
        // next line hands to the controller.
        val imported = meshLocalStore.update { snapshot -> applyMeshRelayNotifications(snapshot, meshNotifications, ownDeviceId) }
        // The running controller shows the imported messages; it keeps each id once.
        imported.messages.filter { it.id.startsWith("server-") }.forEach { meshController?.appendMessage(it) }
    }

    // Folds relay notifications that have not been imported yet into the mesh snapshot.
    private fun applyMeshRelayNotifications(
        snapshot: MeshSnapshot,
        notifications: List<NotificationDto>,
        deviceId: String,
    ): MeshSnapshot {
        var current = snapshot
        for (notification in notifications) {
            // Notifications imported before are skipped, so repeated fetches do not duplicate
            // messages.
            if (current.importedNotificationIds.contains(notification.id)) continue
            // Notifications that fail the MESH: prefix, Base64 or JSON stage, or whose content
            // cannot be decrypted, are skipped without being recorded. They are tried again on the
            // next fetch.
            val payload = decodeMeshRelayNotification(notification.body) ?: continue
            val content = decodeMeshRelayContent(payload.payloadCiphertext, deviceId) ?: continue
            // The envelope type is matched case-insensitively, and unknown types become STATUS.
            // CONTEXT splits on the same "C-" prefix rule that inferInviteCodeType uses.
            val type = when (payload.envelopeType.uppercase()) {
                "SOS" -> MeshMessageType.SOS
                "CHAT" -> MeshMessageType.CHAT
                "CONTEXT" -> if ((content.inviteCode ?: "").startsWith("C-")) {
                    MeshMessageType.CIRCLE_CONTEXT
                } else {
                    MeshMessageType.FRIEND_CONTEXT
                }
                else -> MeshMessageType.STATUS
            }
            // The room falls back from the target circle to the room id and then to "server-room",
            // and the name from the decrypted content to the envelope and then to "Server Sync".
            val targetCircleId = payload.targetCircleId ?: payload.roomId ?: "server-room"
            val roomName = content.roomName ?: payload.roomName ?: "Server Sync"
            val importedMessage = MeshMessage(
                id = "server-${notification.id}",
                senderUserId = payload.senderUserId ?: "server-relay",
                senderLabel = "PulseNoir Sync",
                type = type,
                body = content.body,
                inviteCode = content.inviteCode,
                roomId = targetCircleId,
                roomName = roomName,
                location = content.location,
                incidentId = if (payload.envelopeType == "SOS") payload.packetId else null,
                ackForMessageId = content.ackForMessageId,
                relayed = true,
                sentAt = payload.packetCreatedAt.ifBlank { notification.createdAt ?: now() },
                receivedAt = notification.createdAt ?: now(),
            )
            // Messages are capped at the newest 80 and imported ids at the newest 300. An id older
            // than that window can be imported again.
            current = current.copy(
                rooms = normalizeMeshRooms(current.rooms, targetCircleId, roomName),
                messages = (current.messages + importedMessage)
                    .distinctBy { it.id }
                    .takeLast(80),
                importedNotificationIds = (current.importedNotificationIds + notification.id)
                    .distinct()
                    .takeLast(300),
            )
            if (type == MeshMessageType.STATUS && content.body.startsWith("JOURNEY_STATUS:")) {
                // For example, "JOURNEY_STATUS:ARRIVED:Home: North" splits into action "ARRIVED"
                // and label "Home: North". The limit of 3 keeps any further colons in the label.
                val parts = content.body.split(":", limit = 3)
                val action = parts.getOrNull(1) ?: "UPDATE"
                val journeyLabel = parts.getOrNull(2) ?: roomName
                // The relayed status is rebroadcast under the packet id. The generic rooms are
                // passed as no circle.
                meshController?.broadcastJourneyStatus(
                    payload.packetId,
                    targetCircleId.takeIf { it != "server-room" && it != DEFAULT_MESH_ROOM_ID },
                    journeyLabel,
                    action,
                )
            }
        }
        return current
    }

    private fun upsertInviteCode(
        inviteCodes: List<LocalInviteCode>,
        inviteCode: LocalInviteCode,
    ): List<LocalInviteCode> {
        // A replaced entry moves to the end of the list, and only the newest 20 codes are kept, so
        // older codes fall off.
        return (inviteCodes.filterNot { it.id == inviteCode.id } + inviteCode)
            .distinctBy { it.id }
            .takeLast(20)
    }

    private fun replaceIncidentListItem(
        incidents: List<SafetyIncidentListItemDto>,
        incident: SafetyIncidentListItemDto,
    ): List<SafetyIncidentListItemDto> {
        // Keeps the newest 30 with the updated incident last. The id is the same before and after,
        // unlike replaceIncidentSync.
        return (incidents.filterNot { it.id == incident.id } + incident)
            .distinctBy { it.id }
            .takeLast(30)
    }

    private fun replaceJourney(
        journeys: List<JourneySessionDto>,
        previousId: String,
        journey: JourneySessionDto,
    ): List<JourneySessionDto> {
        // previousId may differ from the new journey's id when a local journey is swapped for the
        // server one.
        val previous = journeys.firstOrNull { it.id == previousId }
        val merged = if (previous == null) {
            journey
        } else {
            // Coordinates and id lists the server left null or empty are taken from the replaced
            // entry, so the local route data survives the swap.
            journey.copy(
                originLatitude = journey.originLatitude ?: previous.originLatitude,
                originLongitude = journey.originLongitude ?: previous.originLongitude,
                destinationLatitude = journey.destinationLatitude ?: previous.destinationLatitude,
                destinationLongitude = journey.destinationLongitude ?: previous.destinationLongitude,
                friendUserIds = journey.friendUserIds.ifEmpty { previous.friendUserIds },
                selectedCircleIds = journey.selectedCircleIds.ifEmpty { previous.selectedCircleIds },
            )
        }
        return (journeys.filterNot { it.id == previousId } + merged)
            .distinctBy { it.id }
            .takeLast(20)
    }

    private suspend fun localIncidentDetail(
        status: String,
        severity: String,
        location: String?,
        connectivityStage: String,
        nextAction: String,
        nextUserAction: String,
        localOnly: Boolean = false,
    ): IncidentDetailResponse {
        // The incident gets a new "local-incident-" id, which cancelIncident and
        // arriveJourney-style checks use to keep it off the direct server path.
        val incident = SafetyIncidentDto(
            id = localId("incident"),
            userId = currentUserId(),
            deviceId = currentDeviceId(),
            status = status,
            severity = severity,
            localOnly = localOnly,
            nextAction = nextAction,
            nextUserAction = nextUserAction,
            connectivityStage = connectivityStage,
            lastKnownLocation = location,
        )
        return IncidentDetailResponse(
            incident,
            emptyList(),
            emptyList(),
        )
    }

    /**
     * Copies the shared fields one to one, leaving out the detail's events and acknowledgements.
     */
    private fun SafetyIncidentDto.toListItem(): SafetyIncidentListItemDto {
        return SafetyIncidentListItemDto(
            id = id,
            userId = userId,
            deviceId = deviceId,
            status = status,
            severity = severity,
            localOnly = localOnly,
            nextAction = nextAction,
            nextUserAction = nextUserAction,
            connectivityStage = connectivityStage,
            lastKnownLocation = lastKnownLocation,
        )
    }

    /**
     * Only the user and the single device are filled in; the other lists are empty. mergeMe then
     * restores the cached pending and local contacts and circles.
     */
    private fun AuthRegisterResponse.toMeResponse(): MeResponse {
        return MeResponse(
            user,
            listOf(device),
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
        )
    }

    private suspend fun buildFallbackMe(): MeResponse {
        val snapshot = sessionStore.snapshot()
        // With no ids in the session, each call makes new random local ids, so two fallbacks never
        // share ids.
        val userId = snapshot.userId ?: localId("user")
        val deviceId = snapshot.deviceId ?: localId("device")
        return MeResponse(
            user = UserDto(
                id = userId,
                pseudonym = snapshot.pseudonym ?: "SOS Noir",
                phoneVerified = false,
                emailVerified = false,
            ),
            devices = listOf(
                DeviceDto(
                    id = deviceId,
                    userId = userId,
                    label = "Offline device",
                    publicKey = "pending-public-key",
                ),
            ),
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
        )
    }

    /**
     * Resolves in order: session, cached user, then the fixed "bootstrap-user".
     */
    private suspend fun currentUserId(): String = sessionStore.snapshot().userId
        ?: offlineStore.snapshot().me?.user?.id
        ?: "bootstrap-user"

    private suspend fun currentDeviceId(): String = sessionStore.snapshot().deviceId
        ?: offlineStore.snapshot().me?.devices?.firstOrNull()?.id
        ?: "bootstrap-device"

    /**
     * True only with a server session and current connectivity. Every direct server call in this
     * class except registration and email verification is gated on it.
     */
    private suspend fun canUseServerSession(): Boolean {
        return sessionStore.snapshot().hasServerSession && connectivityMonitor.isOnline.value
    }

    private fun isOnline(): Boolean {
        return connectivityMonitor.isOnline.value
    }

    private fun pendingStatusLabel(): String {
        // The label is chosen from connectivity alone, so "syncing" can appear with no server
        // session.
        return if (isOnline()) "syncing" else "pending sync"
    }

    private fun pendingConnectivityLabel(): String {
        return if (isOnline()) "syncing" else "queued"
    }

    private fun localId(prefix: String): String {
        // The "local-" prefix is what the startsWith checks throughout this class use to tell
        // device-only records from server ones.
        return "local-$prefix-${UUID.randomUUID()}"
    }

    private fun now(): String {
        return Instant.now().toString()
    }

    private fun createLocalInviteCode(
        type: InviteCodeType,
        targetCircleId: String? = null,
        fixedCode: String? = null,
    ): LocalInviteCode {
        // Codes expire ten minutes after creation. acceptTrustInvite stops matching them after
        // that, and fetchServerMirrors marks active ones expired.
        val instant = Instant.now()
        return LocalInviteCode(
            id = localId("code"),
            code = fixedCode ?: generateInviteCode(type),
            type = type,
            createdAt = instant.toString(),
            expiresAt = instant.plus(10, ChronoUnit.MINUTES).toString(),
            status = if (type == InviteCodeType.CIRCLE && !isOnline()) {
                "local active"
            } else if (isOnline()) {
                "active"
            } else {
                "pending sync"
            },
            targetCircleId = targetCircleId,
        )
    }

    private fun isInviteCodeExpired(code: LocalInviteCode): Boolean {
        // An expiresAt that fails to parse counts as not expired.
        return runCatching { Instant.parse(code.expiresAt).isBefore(Instant.now()) }.getOrDefault(false)
    }

    private fun localCircleIdForCode(code: String): String {
        // The same code always maps to the same id, which is how redeem and replay find the local
        // circle without storing the id.
        return "local-circle-${code.trim().uppercase()}"
    }

    private fun generateInviteCode(type: InviteCodeType): String {
        // Thirty-two symbols drawn six times give 32^6 = 1,073,741,824 possible suffixes, and with
        // the prefix and dash every generated code is eight characters long.
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom()
        val suffix = buildString {
            repeat(6) {
                append(alphabet[random.nextInt(alphabet.length)])
            }
        }
        // The prefix is what inferInviteCodeType and the mesh CONTEXT import read back to tell
        // circle codes from trust codes.
        val prefix = if (type == InviteCodeType.CIRCLE) "C" else "T"
        return "$prefix-$suffix"
    }

    private fun inferInviteCodeType(code: String): InviteCodeType {
        return if (code.startsWith("C-")) InviteCodeType.CIRCLE else InviteCodeType.TRUST
    }

    private fun CircleDto.asList(): List<CircleDto> {
        return listOf(this)
    }

    /**
     * The mesh messages are searched newest first, so the most recent sender label for this code
     * is used.
     */
    private suspend fun resolveFriendLabelForCode(code: String): String {
        return meshLocalStore.snapshot().messages
            .asReversed()
            .firstOrNull { it.type == MeshMessageType.FRIEND_CONTEXT && it.inviteCode == code }
            ?.senderLabel
            ?: "Lokaler Freund ${code.takeLast(4)}"
    }

    // Relay notifications carry "MESH:" followed by Base64-encoded JSON.
    private fun decodeMeshRelayNotification(body: String): MeshRelayDownlinkPayload? {
        if (!body.startsWith("MESH:")) {
            return null
        }
        return runCatching {
            // Any decoding or parsing error makes the function return null, so a malformed relay
            // body is skipped and not thrown.
            val decoded = Base64.getDecoder().decode(body.removePrefix("MESH:"))
            json.decodeFromString(MeshRelayDownlinkPayload.serializer(), decoded.decodeToString())
        }.getOrNull()
    }

    /**
     * Three stages: parse the envelope, decrypt it for this device, parse the content. A failure
     * at any stage returns null.
     */
    private fun decodeMeshRelayContent(ciphertext: String, deviceId: String): MeshRelayContent? {
        val encrypted = runCatching { json.decodeFromString(EncryptedPayload.serializer(), ciphertext) }.getOrNull() ?: return null
        val decrypted = runCatching {
            // runBlocking bridges the suspend decrypt into this non-suspend path, which runs
            // inside the mesh store transform, and it blocks the calling thread until decryption
            // ends.
            runBlocking { cryptoStore.decryptForDevice(deviceId, encrypted) }
        }.getOrNull() ?: return null
        return runCatching { json.decodeFromString(MeshRelayContent.serializer(), decrypted) }.getOrNull()
    }

    private fun normalizeMeshRooms(rooms: List<MeshRoom>, roomId: String, roomName: String): List<MeshRoom> {
        // An existing room is renamed only when its name differs. A new room is appended with the
        // current instant, and the list keeps the newest 20 rooms.
        val updated = if (rooms.any { it.id == roomId }) {
            rooms.map { room ->
                if (room.id == roomId && room.name != roomName) room.copy(name = roomName) else room
            }
        } else {
            rooms + MeshRoom(id = roomId, name = roomName, createdAt = now())
        }
        return updated.distinctBy { it.id }.takeLast(20)
    }
}
