/*
 * Serializable payload holding one venue session ID, encoded under its property name.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class VenueCheckInRequest(
    val venueSessionId: String
)
