/*
 * Copies each emitted offline snapshot into the view model's UI state. It is a FlowCollector whose
 * emit overwrites the cached user, incident, notification, journey, invite and check-in fields in
 * a single atomic update.
 */
package com.ixlatix.android.ui

import com.ixlatix.android.data.local.AppOfflineSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class AppOfflineSnapshotCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<AppOfflineSnapshot> {
    override suspend fun emit(value: AppOfflineSnapshot) {
        viewModel._uiState.update {
            // Only these eight fields change, so session, isLoading, statusMessage and other state
            // keep their values. update reapplies the lambda if the state changed meanwhile.
            it.copy(
                me = value.me,
                incidents = value.incidents,
                notifications = value.notifications,
                journeys = value.journeys,
                lastInvite = value.lastInvite,
                lastIncident = value.lastIncident,
                lastVenueCheckIn = value.lastVenueCheckIn,
                inviteCodes = value.inviteCodes,
            )
        }
    }
}
