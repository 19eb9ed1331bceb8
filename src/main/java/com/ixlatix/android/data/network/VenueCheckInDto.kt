/*
 * Venue check-in network record; only venueSessionId may be missing, and it decodes to null.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class VenueCheckInDto(
  val id: String,
  val venueId: String,
  val venueSessionId: String? = null,
  val venueName: String,
)
