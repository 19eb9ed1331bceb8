/*
 * Applies each emitted session snapshot to the UI state, then branches on authentication. A
 * signed-in session triggers a dashboard refresh, and a signed-out one clears user data.
 */
package com.ixlatix.android.ui

import com.ixlatix.android.data.local.SessionSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class SessionSnapshotCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<SessionSnapshot> {
    override suspend fun emit(value: SessionSnapshot) {
        // The session is stored and loading ended before the branch, so the new session is already
        // in state when refreshDashboard runs.
        viewModel._uiState.update { it.copy(isLoading = false, session = value) }
        if (value.isAuthenticated) {
            viewModel.refreshDashboard()
        } else {
            // Signed out: drop the user's profile, incidents and notifications
            viewModel._uiState.update {
                // Journeys, invites, check-ins and invite codes are left untouched.
                it.copy(
                    me = null,
                    incidents = emptyList(),
                    notifications = emptyList(),
                )
            }
        }
    }
}
