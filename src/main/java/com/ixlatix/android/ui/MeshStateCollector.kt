/*
 * Mirrors each emitted mesh state into the view model's UI state. Only the mesh field is replaced;
 * all other fields stay as they are.
 */
package com.ixlatix.android.ui

import com.ixlatix.android.data.mesh.MeshState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class MeshStateCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<MeshState> {
    override suspend fun emit(value: MeshState) {
        viewModel._uiState.update { state -> state.copy(mesh = value) }
    }
}
