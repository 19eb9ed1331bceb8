/*
 * Gathers into one immutable value the session, mesh and connectivity state, lists fetched from
 * the server, the latest result of single actions (invite, incident, venue check-in), local invite
 * codes, notification preferences, progress of the journey-origin lookup, pending challenge
 * tokens, endpoint settings, and status or error text.
 */
package com.ixlatix.android.ui

import com.ixlatix.android.data.journey.JourneyLocationPoint
import com.ixlatix.android.data.local.LocalInviteCode
import com.ixlatix.android.data.local.SessionSnapshot
import com.ixlatix.android.data.mesh.MeshState
import com.ixlatix.android.data.network.IncidentDetailResponse
import com.ixlatix.android.data.network.JourneySessionDto
import com.ixlatix.android.data.network.MeResponse
import com.ixlatix.android.data.network.NotificationDto
import com.ixlatix.android.data.network.SafetyIncidentListItemDto
import com.ixlatix.android.data.network.ServerEndpointSettings
import com.ixlatix.android.data.network.TrustInviteDto
import com.ixlatix.android.data.network.VenueCheckInDto
import com.ixlatix.android.data.notifications.PulseNotificationPreferences

/**
 * Every field has a default, so MainUiState() is a starting state: not loading, online, status
 * "Ready", no error, empty lists and null for each optional result. As a data class, a change is
 * made with copy(), which leaves all other fields as they were.
 */
data class MainUiState(
    val isLoading: Boolean = false,
    val session: SessionSnapshot = SessionSnapshot(),
    val mesh: MeshState = MeshState(),
    val isOnline: Boolean = true,
    val me: MeResponse? = null,
    val incidents: List<SafetyIncidentListItemDto> = emptyList(),
    val notifications: List<NotificationDto> = emptyList(),
    val journeys: List<JourneySessionDto> = emptyList(),
    val lastInvite: TrustInviteDto? = null,
    val lastIncident: IncidentDetailResponse? = null,
    val lastVenueCheckIn: VenueCheckInDto? = null,
    val inviteCodes: List<LocalInviteCode> = emptyList(),
    val notificationPreferences: PulseNotificationPreferences = PulseNotificationPreferences(),
    val journeyOrigin: JourneyLocationPoint? = null,
    val journeyOriginLoading: Boolean = false,
    val journeyOriginError: String? = null,
    val emailVerificationChallengeToken: String? = null,
    val recoveryChallengeToken: String? = null,
    val serverEndpointSettings: ServerEndpointSettings = ServerEndpointSettings(),
    val statusMessage: String = "Ready",
    val error: String? = null,
)
