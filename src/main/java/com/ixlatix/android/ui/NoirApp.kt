package com.ixlatix.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ixlatix.android.ui.components.NoirChrome
import com.ixlatix.android.ui.screens.ChatScreen
import com.ixlatix.android.ui.screens.InboxScreen
import com.ixlatix.android.ui.screens.OnboardingScreen
import com.ixlatix.android.ui.screens.OverviewScreen
import com.ixlatix.android.ui.screens.SafetyScreen
import com.ixlatix.android.ui.screens.TrustScreen

/**
 * Onboarding until the session is authenticated or the user chose "Nur lokal starten"; then the
 * chrome bar and one tab per MainSection.
 */
@Composable
fun NoirApp(viewModel: MainViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    var localOnly by rememberSaveable { mutableStateOf(false) }
    var section by rememberSaveable { mutableStateOf(MainSection.Overview) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            if (!uiState.session.isAuthenticated && !localOnly) {
                OnboardingScreen(
                    loading = uiState.isLoading,
                    onRegister = { pseudonym, phone, email, deviceName ->
                        viewModel.registerIdentity(pseudonym, phone, email, deviceName)
                    },
                    onSkipToOffline = {
                        localOnly = true
                        viewModel.startNoirLocal()
                    },
                )
                return@Column
            }
            NoirChrome(
                status = uiState.statusMessage,
                error = uiState.error,
                signedIn = uiState.session.isAuthenticated,
                onRefresh = viewModel::refreshDashboard,
                onSignOut = {
                    localOnly = false
                    viewModel.signOut()
                },
                onSignIn = { localOnly = false },
            )
            ScrollableTabRow(selectedTabIndex = section.ordinal) {
                MainSection.entries.forEach { entry ->
                    Tab(selected = entry == section, onClick = { section = entry }, text = { Text(entry.name) })
                }
            }
            when (section) {
                MainSection.Overview -> OverviewScreen(
                    uiState = uiState,
                    onVerifyPhone = viewModel::verifyPhone,
                    onStartEmailVerification = viewModel::startEmailVerification,
                    onVerifyEmail = viewModel::verifyEmail,
                    onStartEmailRecovery = viewModel::startEmailRecovery,
                    onCompleteEmailRecovery = viewModel::completeEmailRecovery,
                    onRotateKeys = viewModel::rotateKeys,
                    onStartLocalMesh = viewModel::startNoirLocal,
                    onBroadcastLocalStatus = viewModel::broadcastLocalStatus,
                    onSetNotificationCategory = viewModel::setNotificationCategoryEnabled,
                    onSaveServerEndpoint = viewModel::saveServerEndpointSettings,
                )
                MainSection.Trust -> TrustScreen(
                    uiState = uiState,
                    onCreateInvite = viewModel::createTrustInvite,
                    onAcceptInvite = viewModel::acceptTrustInvite,
                    onCreateCircle = viewModel::createCircle,
                    onCheckInVenue = viewModel::checkInVenue,
                )
                MainSection.Chat -> ChatScreen(
                    uiState = uiState,
                    onSendChatMessage = viewModel::sendMeshChat,
                    onCreateRoom = viewModel::createMeshRoom,
                    onSelectRoom = viewModel::selectMeshRoom,
                )
                MainSection.Inbox -> InboxScreen(
                    uiState = uiState,
                    onAcknowledge = viewModel::acknowledgeNotification,
                )
                MainSection.Safety -> SafetyScreen(
                    uiState = uiState,
                    onRefreshOrigin = viewModel::refreshJourneyOrigin,
                    onStartJourney = viewModel::startJourney,
                    onArriveJourney = viewModel::arriveJourney,
                    onArmPanic = viewModel::armPanic,
                    onTriggerSos = viewModel::triggerSos,
                    onDisarmPanic = viewModel::disarmPanic,
                    onCancelIncident = viewModel::cancelIncident,
                )
            }
        }
    }
}
