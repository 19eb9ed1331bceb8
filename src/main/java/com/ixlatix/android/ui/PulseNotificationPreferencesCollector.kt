/*
 * Pushes each emitted notification-preferences value into the UI state's notificationPreferences
 * field. update applies the change atomically, so fields written concurrently elsewhere are kept.
 */
package com.ixlatix.android.ui

import com.ixlatix.android.data.notifications.PulseNotificationPreferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class PulseNotificationPreferencesCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<PulseNotificationPreferences> {
    override suspend fun emit(value: PulseNotificationPreferences) {
        viewModel._uiState.update { it.copy(notificationPreferences = value) }
    }
}
