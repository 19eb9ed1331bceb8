/*
 * Turns a confirmed single tap on an osmdroid map into a journey destination. The tap's
 * coordinates are reverse-looked-up in a coroutine on the given scope. The result and a status
 * message are written into the shared Compose state.
 */
package com.ixlatix.android.ui.screens

import androidx.compose.runtime.MutableState
import com.ixlatix.android.data.journey.JourneyLocationPoint
import com.ixlatix.android.data.journey.JourneyLocationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

class JourneyDestinationMapReceiver internal constructor(
    private val scope: CoroutineScope,
    private val journeyLocationService: JourneyLocationService,
    private val selectedPoint: MutableState<JourneyLocationPoint?>,
    private val statusText: MutableState<String?>
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
        scope.launch {
            // Assigned without a null check, so whatever reverse returns replaces the previous
            // selection.
            selectedPoint.value = journeyLocationService.reverse(p.latitude, p.longitude)
            statusText.value = "Ziel auf Karte gesetzt"
        }
        // Returning true consumes the tap before the lookup finishes; long presses return false
        // and are not consumed.
        return true
    }

    override fun longPressHelper(p: GeoPoint): Boolean = false
}
