/*
 * Request body for starting a journey, serializable through kotlinx.serialization.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

/**
 * circleId alone is optional and defaults to null when omitted.
 */
@Serializable
data class StartJourneyRequest(
    val originLabel: String,
    val destinationLabel: String,
    val etaMinutes: Int,
    val circleId: String? = null,
)
