/*
 * Looks up the text in addressQuery through the location service and writes the outcome into
 * Compose state. On success the point replaces selectedPoint; on failure selectedPoint is left
 * unchanged and the status shows the error message or a fallback.
 */
package com.ixlatix.android.ui.screens

import androidx.compose.runtime.MutableState
import com.ixlatix.android.data.journey.JourneyLocationPoint
import com.ixlatix.android.data.journey.JourneyLocationService

internal suspend fun geocodeAddress(
    journeyLocationService: JourneyLocationService,
    addressQuery: MutableState<String>,
    selectedPoint: MutableState<JourneyLocationPoint?>,
    statusText: MutableState<String?>
) {
    // The query is passed unchanged, so blank text still reaches geocode.
    journeyLocationService.geocode(addressQuery.value)
        .onSuccess { point ->
            selectedPoint.value = point
            statusText.value = "Adresse gefunden"
        }
        .onFailure { error ->
            statusText.value = error.message ?: "Adresse konnte nicht gefunden werden"
        }
}
