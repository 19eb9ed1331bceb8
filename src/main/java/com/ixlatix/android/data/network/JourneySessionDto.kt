package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class JourneySessionDto(
    val id: String,
    val userId: String,
    val circleId: String? = null,
    val originLabel: String,
    val destinationLabel: String,
    val etaMinutes: Int,
    val status: String,
    val originLatitude: Double? = null,
    val originLongitude: Double? = null,
    val destinationLatitude: Double? = null,
    val destinationLongitude: Double? = null,
    val friendUserIds: List<String> = emptyList(),
    val selectedCircleIds: List<String> = emptyList(),
)
