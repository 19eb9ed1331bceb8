/*
 * Keeps the main screen's state in one MainUiState flow and turns user actions into calls on the
 * repository, the nearby mesh controller, the location service and the two settings stores. The
 * six collectors started in init fold each source's emissions into the same MutableStateFlow.
 * Action methods run through launchTask, which sets a status message, may set the loading flag,
 * and turns any thrown exception into the error field. Two multi-step flows keep a challenge token
 * in the state between their start and completion calls. Most repository actions end by calling
 * refreshDashboard, which reloads local state only for an authenticated session.
 */
package com.ixlatix.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlatix.android.data.journey.JourneyLocationPoint
import com.ixlatix.android.data.journey.JourneyLocationService
import com.ixlatix.android.data.local.SessionStore
import com.ixlatix.android.data.mesh.NearbyMeshController
import com.ixlatix.android.data.network.ServerEndpointSettings
import com.ixlatix.android.data.network.ServerEndpointStore
import com.ixlatix.android.data.notifications.PulseNotificationCategory
import com.ixlatix.android.data.notifications.PulseNotificationPreferencesStore
import com.ixlatix.android.data.repository.NoirRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * repository and _uiState are internal rather than private, so other code in the module can reach
 * them, including the collectors that init hands this instance to.
 */
class MainViewModel(
    internal val repository: NoirRepository,
    private val sessionStore: SessionStore,
    private val meshController: NearbyMeshController,
    private val journeyLocationService: JourneyLocationService,
    private val notificationPreferencesStore: PulseNotificationPreferencesStore,
    private val serverEndpointStore: ServerEndpointStore,
) : ViewModel() {
    /**
     * Starts in the loading state; within this class, only launchTask ever sets isLoading back to
     * false.
     */
    internal val _uiState = MutableStateFlow(MainUiState(isLoading = true))
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    init {
        // Each source is collected in its own coroutine through its collector; update applies
        // each change atomically, so concurrent collectors do not overwrite each other's fields.
        viewModelScope.launch { repository.session.collect(SessionSnapshotCollector(this@MainViewModel)) }
        viewModelScope.launch { repository.offlineState.collect(AppOfflineSnapshotCollector(this@MainViewModel)) }
        viewModelScope.launch { repository.isOnline.collect(SyncStateCollector(this@MainViewModel)) }
        viewModelScope.launch { meshController.state.collect(MeshStateCollector(this@MainViewModel)) }
        viewModelScope.launch {
            notificationPreferencesStore.state.collect(PulseNotificationPreferencesCollector(this@MainViewModel))
        }
        viewModelScope.launch { serverEndpointStore.state.collect(ServerEndpointSettingsCollector(this@MainViewModel)) }
    }

    fun registerIdentity(
        pseudonym: String,
        phoneNumber: String,
        email: String,
        deviceLabel: String,
    ) {
        // Blank phone or email input is passed as null, so the repository gets no value instead of
        // an empty or whitespace string.
        launchTask("Creating PulseNoir identity") {
            repository.registerIdentity(
                pseudonym = pseudonym,
                phoneNumber = phoneNumber.ifBlank { null },
                email = email.ifBlank { null },
                deviceLabel = deviceLabel,
                publicKey = "",
            )
        }
    }

    fun verifyPhone() {
        launchTask("Verifying phone") {
            repository.verifyPhone("000000")
            // refreshDashboard does not suspend; it launches its own launchTask coroutine and
            // returns at once. This task therefore finishes and clears isLoading before the
            // refresh completes, and any refresh error is reported by that other coroutine.
            refreshDashboard()
        }
    }

    fun startEmailVerification(email: String) {
        launchTask("Sende Mail-Code") {
            val challengeToken = repository.startEmailVerification(email.ifBlank { null })
            // The token is kept in the UI state because verifyEmail reads it from there rather
            // than taking it as a parameter.
            _uiState.update {
                it.copy(
                    emailVerificationChallengeToken = challengeToken,
                    statusMessage = "Bestaetigungscode per Mail gesendet",
                )
            }
            refreshDashboard()
        }
    }

    fun verifyEmail(verificationCode: String) {
        launchTask("Bestaetige Mail") {
            // The token is read when the block runs; if none is stored, the thrown
            // IllegalStateException reaches launchTask, which puts its message into error.
            val challengeToken = _uiState.value.emailVerificationChallengeToken
                ?: throw IllegalStateException("Kein Mail-Flow aktiv")
            repository.verifyEmail(
                challengeToken = challengeToken,
                verificationCode = verificationCode,
            )
            // Clearing the token means a second verifyEmail call fails until
            // startEmailVerification stores a new one.
            _uiState.update {
                it.copy(
                    emailVerificationChallengeToken = null,
                    statusMessage = "Mail erfolgreich bestaetigt",
                )
            }
            refreshDashboard()
        }
    }

    fun startEmailRecovery(
        pseudonym: String,
        email: String,
        deviceLabel: String,
    ) {
        launchTask("Sende Wiederherstellungscode") {
            // Unlike the other start calls, this one does not refresh the dashboard;
            // completeEmailRecovery does that after the device has been taken over.
            val response = repository.startEmailRecovery(
                pseudonym = pseudonym,
                email = email,
                deviceLabel = deviceLabel,
            )
            _uiState.update {
                it.copy(
                    recoveryChallengeToken = response.challengeToken,
                    statusMessage = "Wiederherstellungscode per Mail gesendet",
                )
            }
        }
    }

    fun completeEmailRecovery(verificationCode: String) {
        launchTask("Stelle Geraet wieder her") {
            // This uses a token separate from the email verification one, so both flows can be
            // pending at the same time without clashing.
            val challengeToken = _uiState.value.recoveryChallengeToken
                ?: throw IllegalStateException("Kein Recovery-Flow aktiv")
            repository.completeEmailRecovery(
                challengeToken = challengeToken,
                verificationCode = verificationCode,
            )
            _uiState.update {
                it.copy(
                    recoveryChallengeToken = null,
                    statusMessage = "Geraet erfolgreich uebernommen",
                )
            }
            refreshDashboard()
        }
    }

    fun rotateKeys() {
        launchTask("Rotiere Schluessel") {
            repository.rotateKeys()
            refreshDashboard()
            // Set after refreshDashboard is launched, so the refresh coroutine's own status
            // messages can later replace this one.
            _uiState.update { it.copy(statusMessage = "Schluessel rotiert") }
        }
    }

    fun createTrustInvite(inviteeUserId: String) {
        launchTask("Creating trust invite") {
            val invite = repository.createTrustInvite(inviteeUserId.ifBlank { null })
            // If the session has no pseudonym, the fixed name "Freund" is broadcast instead.
            meshController.broadcastFriendContext(invite.inviteCode, _uiState.value.session.pseudonym ?: "Freund")
            _uiState.update { it.copy(lastInvite = invite, statusMessage = "Freundescode erstellt") }
        }
    }

    fun acceptTrustInvite(inviteCode: String) {
        launchTask("Redeeming friend or circle code") {
            val accepted = repository.acceptTrustInvite(inviteCode)
            // One accepted code can yield a circle, a friend, or both, and each part that is
            // present is broadcast. The repository gets the code as typed, but the mesh gets it
            // trimmed and upper-cased, so " ab12 " is broadcast as "AB12".
            accepted.circle?.let { circle ->
                meshController.broadcastCircleContext(circle.id, circle.name, inviteCode.trim().uppercase())
            }
            accepted.friend?.let { friend ->
                meshController.broadcastFriendContext(inviteCode.trim().uppercase(), friend.displayName)
            }
            refreshDashboard()
        }
    }

    fun createCircle(name: String, memberUserIds: List<String>) {
        launchTask("Creating PulseNoir Circle") {
            val created = repository.createCircle(name, memberUserIds)
            // The broadcast uses the invite code returned by the repository, because the caller
            // supplies none.
            meshController.broadcastCircleContext(created.circle.id, created.circle.name, created.inviteCode)
            refreshDashboard()
        }
    }

    fun refreshJourneyOrigin() {
        // updateLoading is false so the global spinner stays off; progress is shown by
        // journeyOriginLoading instead.
        launchTask("Loading current position", updateLoading = false) {
            // Sets the flag and clears the old error before the lookup, so the UI can show
            // progress for this request alone.
            _uiState.update { it.copy(journeyOriginLoading = true, journeyOriginError = null) }
            // currentLocation reports failure as a Result rather than by throwing. A failed lookup
            // therefore still counts as a successful task in launchTask, and the error appears
            // only in journeyOriginError.
            journeyLocationService.currentLocation().onSuccess { current ->
                _uiState.update {
                    it.copy(
                        journeyOrigin = current,
                        journeyOriginLoading = false,
                        journeyOriginError = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        journeyOrigin = null,
                        journeyOriginLoading = false,
                        journeyOriginError = error.message ?: "Standort nicht verfuegbar",
                    )
                }
            }
        }
    }

    fun startJourney(
        destination: JourneyLocationPoint,
        etaMinutes: Int,
        selectedFriendIds: List<String>,
        selectedCircleIds: List<String>,
    ) {
        launchTask("Starting journey") {
            // On failure, the location error is stored and then rethrown. launchTask then also
            // records it in error, and repository.startJourney is never reached.
            val current = journeyLocationService.currentLocation()
                .getOrElse { error ->
                    _uiState.update {
                        it.copy(
                            journeyOrigin = null,
                            journeyOriginError = error.message ?: "Standort nicht verfuegbar",
                        )
                    }
                    throw error
                }
            // The fresh position replaces any earlier origin, so the shown origin matches the one
            // sent with the journey.
            _uiState.update { it.copy(journeyOrigin = current, journeyOriginError = null) }
            repository.startJourney(
                origin = current,
                destination = destination,
                etaMinutes = etaMinutes,
                selectedFriendIds = selectedFriendIds,
                selectedCircleIds = selectedCircleIds,
            )
            refreshDashboard()
        }
    }

    fun arriveJourney(journeyId: String) {
        launchTask("Confirming safe arrival") {
            repository.arriveJourney(journeyId)
            refreshDashboard()
            _uiState.update { it.copy(statusMessage = "PulseNoir hat deine sichere Ankunft markiert") }
        }
    }

    fun armPanic(lastKnownLocation: String?) {
        launchTask("Arming panic flow") {
            // activeJourneyId may return null, and then the incident is armed without a journey
            // session.
            val incident = repository.armPanic(
                sessionId = activeJourneyId(),
                lastKnownLocation = lastKnownLocation,
            )
            _uiState.update { it.copy(lastIncident = incident) }
            refreshDashboard()
        }
    }

    fun triggerSos(lastKnownLocation: String?) {
        launchTask("Triggering SOS") {
            // A panic incident that is still armed is cancelled first, so the SOS does not leave
            // it alongside the new incident. Status matching ignores case, so "armed" also
            // matches.
            _uiState.value.lastIncident?.incident?.takeIf { current ->
                current.status.equals("ARMED", true) || current.status.equals("PANIC_ARMED", true)
            }?.let { current ->
                repository.cancelIncident(current.id)
            }
            val incident = repository.triggerSos(
                sessionId = activeJourneyId(),
                lastKnownLocation = lastKnownLocation,
            )
            _uiState.update { it.copy(lastIncident = incident) }
            // The SOS is broadcast after the state holds the new incident, using that incident's
            // id.
            meshController.broadcastSos(incident.incident.id, lastKnownLocation)
            refreshDashboard()
        }
    }

    fun disarmPanic() {
        launchTask("Disarming panic flow") {
            // With no stored incident, the task returns quietly. launchTask treats this as
            // success, so no error appears and the status message stays "Disarming panic flow".
            val incidentId = _uiState.value.lastIncident?.incident?.id ?: return@launchTask
            val status = _uiState.value.lastIncident?.incident?.status.orEmpty()
            // Only ARMED or PANIC_ARMED incidents are cancelled here; an incident in any other
            // status has to go through cancelIncident.
            if (!status.equals("ARMED", true) && !status.equals("PANIC_ARMED", true)) {
                return@launchTask
            }
            val result = repository.cancelIncident(incidentId)
            // A null result leaves lastIncident unchanged, but the dashboard is refreshed either
            // way.
            if (result != null) {
                _uiState.update { it.copy(lastIncident = result, statusMessage = "Panikmodus beendet") }
            }
            refreshDashboard()
        }
    }

    fun cancelIncident(incidentId: String) {
        launchTask("Cancelling incident") {
            val result = repository.cancelIncident(incidentId)
            if (result != null) {
                _uiState.update { it.copy(lastIncident = result, statusMessage = "SOS zurueckgenommen") }
            }
            refreshDashboard()
        }
    }

    fun startNoirLocal() {
        // Mesh actions call the controller directly without launchTask. They run on the caller's
        // thread, with no loading flag and no error capture.
        _uiState.update { it.copy(statusMessage = "Starting local mesh mode") }
        meshController.startLocalMode()
    }

    fun broadcastLocalStatus(body: String, location: String?) {
        meshController.broadcastStatus(body, location)
        _uiState.update { it.copy(statusMessage = "Local status queued for nearby peers") }
    }

    fun sendMeshChat(message: String) {
        // Unlike the other mesh actions, this one leaves the status message untouched.
        meshController.broadcastChat(message)
    }

    fun createMeshRoom(name: String) {
        meshController.createRoom(name)
        _uiState.update { it.copy(statusMessage = "Chatraum erstellt") }
    }

    fun selectMeshRoom(roomId: String) {
        meshController.selectRoom(roomId)
    }

    fun checkInVenue(venueSessionId: String) {
        launchTask("Checking into venue") {
            val checkIn = repository.checkInVenue(venueSessionId)
            // The check-in result is only stored in the UI state; no dashboard refresh follows.
            _uiState.update { it.copy(lastVenueCheckIn = checkIn) }
        }
    }

    fun acknowledgeNotification(notificationId: String) {
        launchTask("Acknowledging notification") {
            repository.acknowledgeNotification(notificationId)
            refreshDashboard()
        }
    }

    fun setNotificationCategoryEnabled(category: PulseNotificationCategory, enabled: Boolean) {
        launchTask(
            message = "Updating notification settings",
            updateLoading = false,
        ) {
            // updateLoading is false, so a settings toggle does not show the global spinner.
            notificationPreferencesStore.setCategoryEnabled(category, enabled)
            _uiState.update { it.copy(statusMessage = "Benachrichtigungseinstellungen aktualisiert") }
        }
    }

    fun saveServerEndpointSettings(baseUrl: String, apiKey: String) {
        launchTask(
            message = "Speichere Server-Verbindung",
            updateLoading = false,
        ) {
            // Each value is trimmed and then turned into null if blank, so input made only of
            // spaces is saved as null.
            val endpoint = ServerEndpointSettings(
                baseUrl = baseUrl.trim().ifBlank { null },
                apiKey = apiKey.trim().ifBlank { null },
            )
            serverEndpointStore.save(endpoint)
            _uiState.update { it.copy(statusMessage = "Versteckter Serverbereich aktualisiert") }
        }
    }

    fun refreshDashboard() {
        launchTask(
            message = "Refreshing dashboard",
            updateLoading = false,
        ) {
            // Without an authenticated session the task ends here, leaving the status message at
            // "Refreshing dashboard".
            if (!_uiState.value.session.isAuthenticated) {
                return@launchTask
            }
            repository.refreshLocalState()
            _uiState.update {
                // isOnline is read from the state inside update, so the message reflects the
                // latest value the collectors wrote.
                it.copy(statusMessage = if (it.isOnline) "Dashboard synced" else "Offline state refreshed")
            }
        }
    }

    fun signOut() {
        launchTask("Signing out") {
            // Only the repository is called here; any state change after sign-out has to arrive
            // through the session flow.
            repository.clearSession()
        }
    }

    /**
     * Each call launches an independent coroutine in viewModelScope. Tasks that overlap share the
     * single isLoading flag, so the first loading task to finish clears it while others may still
     * be running.
     */
    private fun launchTask(
        message: String,
        updateLoading: Boolean = true,
        block: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            if (updateLoading) {
                // Any error from an earlier task is cleared when a new one starts, whether or not
                // it shows the spinner.
                _uiState.update { it.copy(isLoading = true, error = null, statusMessage = message) }
            } else {
                _uiState.update { it.copy(error = null, statusMessage = message) }
            }
            runCatching { block() }
                .onSuccess {
                    if (updateLoading) {
                        _uiState.update { it.copy(isLoading = false) }
                    }
                }
                .onFailure { throwable ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = throwable.message ?: "Unknown error",
                            statusMessage = "Request failed",
                        )
                    }
                }
        }
    }

    private fun activeJourneyId(): String? {
        // Picks the last journey, in list order, whose status matches one of the four values,
        // ignoring case. For journeys [A "ACTIVE", B "done", C "Syncing"] it returns C's id; if
        // nothing matches, it returns null.
        return _uiState.value.journeys.lastOrNull { journey ->
            journey.status.equals("ACTIVE", ignoreCase = true) ||
                journey.status.equals("pending sync", ignoreCase = true) ||
                journey.status.equals("syncing", ignoreCase = true) ||
                journey.status.equals("local only", ignoreCase = true)
        }?.id
    }
}
