/*
 * Bundles cached user, incident, notification, journey and invite data with pending sync
 * operations into one value that kotlinx.serialization can encode and decode as a unit.
 */
package com.ixlatix.android.data.local

import com.ixlatix.android.data.network.IncidentDetailResponse
import com.ixlatix.android.data.network.JourneySessionDto
import com.ixlatix.android.data.network.MeResponse
import com.ixlatix.android.data.network.NotificationDto
import com.ixlatix.android.data.network.SafetyIncidentListItemDto
import com.ixlatix.android.data.network.TrustInviteDto
import com.ixlatix.android.data.network.VenueCheckInDto
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null or an empty list, so a no-argument snapshot is valid and
 * decoding tolerates missing fields.
 */
@Serializable
data class AppOfflineSnapshot(
    val me: MeResponse? = null,
    val incidents: List<SafetyIncidentListItemDto> = emptyList(),
    val notifications: List<NotificationDto> = emptyList(),
    val lastInvite: TrustInviteDto? = null,
    val lastIncident: IncidentDetailResponse? = null,
    val lastVenueCheckIn: VenueCheckInDto? = null,
    val journeys: List<JourneySessionDto> = emptyList(),
    val inviteCodes: List<LocalInviteCode> = emptyList(),
    val syncOperations: List<SyncOperation> = emptyList()
)
