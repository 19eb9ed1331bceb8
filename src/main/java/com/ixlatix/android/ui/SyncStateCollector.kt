package com.ixlatix.android.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class SyncStateCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._uiState.update { state ->
            state.copy(
                isOnline = value,
                statusMessage = if (value) "Online sync available" else "Offline mode active",
            )
        }
        // Once back online with a signed-in session, push pending changes and reload local state
        if (value && viewModel._uiState.value.session.isAuthenticated) {
            // Runs for every true value received, not only on a change from offline; a failure
            // here propagates out of emit.
            viewModel.repository.syncPending()
            viewModel.repository.refreshLocalState()
        }
    }
}
