/*
 * Drives a panic button from press gestures by moving the shared panicUiState through Arming,
 * Armed, Triggered and Idle. A press released within 900 ms triggers SOS at once. A longer hold
 * first arms panic, then triggers SOS on release. Callbacks get the location hint, or null when it
 * is blank.
 */
package com.ixlatix.android.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.withTimeoutOrNull

internal class PanicPressHandler(
    private val onTriggerSos: (String?) -> Unit,
    private val onArmPanic: (String?) -> Unit,
    private val panicUiState: MutableState<PanicUiState>,
    private val locationHint: MutableState<String>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                panicUiState.value = PanicUiState.Arming
                // null when the press is still held after the timeout
                val releasedBeforeHold = withTimeoutOrNull(900) {
                    tryAwaitRelease()
                }
                if (releasedBeforeHold != null) {
                    panicUiState.value = if (releasedBeforeHold) PanicUiState.Triggered else PanicUiState.Idle
                    if (releasedBeforeHold) {
                        onTriggerSos(locationHint.value.takeIf { it.isNotBlank() })
                    }
                } else {
                    onArmPanic(locationHint.value.takeIf { it.isNotBlank() })
                    panicUiState.value = PanicUiState.Armed
                    val released = tryAwaitRelease()
                    // Rechecking Armed lets code that changes panicUiState during the hold stop
                    // the trigger or the reset.
                    if (released && panicUiState.value == PanicUiState.Armed) {
                        panicUiState.value = PanicUiState.Triggered
                        onTriggerSos(locationHint.value.takeIf { it.isNotBlank() })
                    } else if (!released && panicUiState.value == PanicUiState.Armed) {
                        panicUiState.value = PanicUiState.Idle
                    }
                }
            }
        )
    }
}
