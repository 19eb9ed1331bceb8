package com.ixlatix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixlatix.android.ui.MainUiState
import com.ixlatix.android.ui.components.EmptyState
import com.ixlatix.android.ui.components.NoirSectionCard
import com.ixlatix.android.ui.components.StatusBadge

@Composable
fun InboxScreen(
    uiState: MainUiState,
    onAcknowledge: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            NoirSectionCard(title = "Benachrichtigungen", icon = Icons.Rounded.Notifications) {
                if (uiState.notifications.isEmpty()) {
                    EmptyState("Keine Benachrichtigungen.")
                }
                // In stored order, so the newest is last.
                uiState.notifications.forEach { notification ->
                    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
                        Column(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(notification.title, fontWeight = FontWeight.Bold)
                            Text(notification.body)
                            StatusBadge(notification.status)
                            if (notification.status != "ACKNOWLEDGED") {
                                Button(onClick = { onAcknowledge(notification.id) }) {
                                    Text("Quittieren")
                                }
                            }
                        }
                    }
                }
            }
        }
        item {
            NoirSectionCard(title = "Vorfaelle", icon = Icons.Rounded.Warning) {
                if (uiState.incidents.isEmpty()) {
                    EmptyState("Keine Vorfaelle.")
                }
                uiState.incidents.forEach { incident ->
                    Text("${incident.status} · ${incident.severity}", fontWeight = FontWeight.Medium)
                    Text("Ort: ${incident.lastKnownLocation ?: "unbekannt"}")
                }
            }
        }
    }
}
