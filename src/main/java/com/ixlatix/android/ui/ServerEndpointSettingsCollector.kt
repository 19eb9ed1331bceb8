/*
 * Mirrors each emitted server endpoint setting into the view model's UI state. The atomic update
 * changes only serverEndpointSettings.
 */
package com.ixlatix.android.ui

import com.ixlatix.android.data.network.ServerEndpointSettings
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ServerEndpointSettingsCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<ServerEndpointSettings> {
    override suspend fun emit(value: ServerEndpointSettings) {
        viewModel._uiState.update { it.copy(serverEndpointSettings = value) }
    }
}
