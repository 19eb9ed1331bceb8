/*
 * Wraps a suspend block in status reporting on the view model's UI state. It shows the message
 * first, then runs the block, then clears loading, replacing the message with the error text on
 * failure.
 */
package com.ixlatix.android.ui

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.launchTask(
    updateLoading: Boolean,
    message: String,
    block: suspend () -> Unit,
) {
    if (updateLoading) {
        _uiState.update { it.copy(isLoading = true, statusMessage = message) }
    } else {
        _uiState.update { it.copy(statusMessage = message) }
    }
    runCatching {
        block()
    }.onSuccess {
        // isLoading is reset even when updateLoading was false. The start message stays visible
        // after success.
        _uiState.update { it.copy(isLoading = false) }
    }.onFailure { throwable ->
        _uiState.update {
            it.copy(
                isLoading = false,
                statusMessage = throwable.message ?: "Unexpected error",
            )
        }
    }
}
