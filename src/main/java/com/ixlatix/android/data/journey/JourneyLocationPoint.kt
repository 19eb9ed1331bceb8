/*
 * Immutable value pairing a display label with WGS84-style latitude and longitude coordinates.
 */
package com.ixlatix.android.data.journey

data class JourneyLocationPoint(
    val label: String,
    val latitude: Double,
    val longitude: Double,
)
