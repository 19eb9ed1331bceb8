/*
 * Holds a journey's destination, its ETA in minutes, and the chosen friend and circle ids.
 */
package com.ixlatix.android.ui

import com.ixlatix.android.data.journey.JourneyLocationPoint

internal data class PendingJourneyStart(
    val destination: JourneyLocationPoint,
    val etaMinutes: Int,
    val friendIds: List<String>,
    val circleIds: List<String>,
)
