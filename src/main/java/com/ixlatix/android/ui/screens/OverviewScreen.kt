package com.ixlatix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.MarkEmailRead
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixlatix.android.data.notifications.PulseNotificationCategory
import com.ixlatix.android.data.notifications.PulseNotificationPreferences
import com.ixlatix.android.ui.MainUiState
import com.ixlatix.android.ui.components.NoirSectionCard
import com.ixlatix.android.ui.components.StatusBadge

@Composable
fun OverviewScreen(
    uiState: MainUiState,
    onVerifyPhone: () -> Unit,
    onStartEmailVerification: (String) -> Unit,
    onVerifyEmail: (String) -> Unit,
    onStartEmailRecovery: (String, String, String) -> Unit,
    onCompleteEmailRecovery: (String) -> Unit,
    onRotateKeys: () -> Unit,
    onStartLocalMesh: () -> Unit,
    onBroadcastLocalStatus: (String, String?) -> Unit,
    onSetNotificationCategory: (PulseNotificationCategory, Boolean) -> Unit,
    onSaveServerEndpoint: (String, String) -> Unit,
) {
    val user = uiState.me?.user
    // A blank email asks the server to use the address already on the account.
    val emailInput = rememberSaveable { mutableStateOf("") }
    val emailCode = rememberSaveable { mutableStateOf("") }
    val recoveryPseudonym = rememberSaveable { mutableStateOf("") }
    val recoveryEmail = rememberSaveable { mutableStateOf("") }
    val recoveryDevice = rememberSaveable { mutableStateOf("PulseNoir Device") }
    val recoveryCode = rememberSaveable { mutableStateOf("") }
    val statusInput = rememberSaveable { mutableStateOf("") }
    val locationInput = rememberSaveable { mutableStateOf("") }
    // Keyed on the stored settings, so the fields show them again once they load or are saved.
    val baseUrlInput = rememberSaveable(uiState.serverEndpointSettings) {
        mutableStateOf(uiState.serverEndpointSettings.baseUrl.orEmpty())
    }
    val apiKeyInput = rememberSaveable(uiState.serverEndpointSettings) {
        mutableStateOf(uiState.serverEndpointSettings.apiKey.orEmpty())
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            NoirSectionCard(title = "Sitzung & Profil", icon = Icons.Rounded.Person) {
                Text("Pseudonym: ${uiState.session.pseudonym ?: "-"}", fontWeight = FontWeight.Bold)
                Text(if (uiState.session.hasServerSession) "Server-Sitzung aktiv" else "Nur lokal")
                Text("Telefon: ${user?.phoneNumber ?: "-"} · ${verifiedLabel(user?.phoneVerified == true)}")
                Text("Mail: ${user?.email ?: "-"} · ${verifiedLabel(user?.emailVerified == true)}")
                Text("Status: ${uiState.statusMessage}")
                uiState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(onClick = onVerifyPhone) {
                    Text("Telefon verifizieren")
                }
            }
        }
        item {
            NoirSectionCard(title = "Mail-Verifizierung", icon = Icons.Rounded.MarkEmailRead) {
                OutlinedTextField(
                    value = emailInput.value,
                    onValueChange = { emailInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Mail-Adresse") },
                )
                Button(onClick = { onStartEmailVerification(emailInput.value.trim()) }) {
                    Text("Mail-Code senden")
                }
                OutlinedTextField(
                    value = emailCode.value,
                    onValueChange = { emailCode.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Mail-Code") },
                )
                // Only while a code was sent: the token of that flow is still held.
                Button(
                    onClick = { onVerifyEmail(emailCode.value.trim()) },
                    enabled = emailCode.value.isNotBlank() && uiState.emailVerificationChallengeToken != null,
                ) {
                    Text("Mail bestaetigen")
                }
            }
        }
        item {
            NoirSectionCard(title = "Geraet wiederherstellen", icon = Icons.Rounded.Restore) {
                OutlinedTextField(
                    value = recoveryPseudonym.value,
                    onValueChange = { recoveryPseudonym.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Pseudonym") },
                )
                OutlinedTextField(
                    value = recoveryEmail.value,
                    onValueChange = { recoveryEmail.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Verifizierte Mail") },
                )
                OutlinedTextField(
                    value = recoveryDevice.value,
                    onValueChange = { recoveryDevice.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name dieses Geraets") },
                )
                Button(
                    onClick = {
                        onStartEmailRecovery(recoveryPseudonym.value.trim(), recoveryEmail.value.trim(), recoveryDevice.value.trim())
                    },
                    enabled = recoveryPseudonym.value.isNotBlank() && recoveryEmail.value.isNotBlank() &&
                        recoveryDevice.value.isNotBlank(),
                ) {
                    Text("Wiederherstellungscode senden")
                }
                OutlinedTextField(
                    value = recoveryCode.value,
                    onValueChange = { recoveryCode.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Wiederherstellungscode") },
                )
                Button(
                    onClick = { onCompleteEmailRecovery(recoveryCode.value.trim()) },
                    enabled = recoveryCode.value.isNotBlank() && uiState.recoveryChallengeToken != null,
                ) {
                    Text("Geraet uebernehmen")
                }
            }
        }
        item {
            NoirSectionCard(title = "Schluessel", icon = Icons.Rounded.Key) {
                Button(onClick = onRotateKeys) {
                    Text("Schluessel rotieren")
                }
            }
        }
        item {
            NoirSectionCard(title = "Lokales Mesh", icon = Icons.Rounded.Sync) {
                StatusBadge(if (uiState.mesh.localModeActive) "mesh aktiv" else "mesh initialisiert")
                Button(onClick = onStartLocalMesh) {
                    Text("Lokales Mesh starten")
                }
                OutlinedTextField(
                    value = statusInput.value,
                    onValueChange = { statusInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Lokaler Status") },
                )
                OutlinedTextField(
                    value = locationInput.value,
                    onValueChange = { locationInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Ort (optional)") },
                )
                Button(
                    onClick = {
                        onBroadcastLocalStatus(statusInput.value.trim(), locationInput.value.trim().ifBlank { null })
                        statusInput.value = ""
                    },
                    enabled = statusInput.value.isNotBlank(),
                ) {
                    Text("Status senden")
                }
            }
        }
        item {
            NoirSectionCard(title = "Benachrichtigungen", icon = Icons.Rounded.Notifications) {
                PulseNotificationCategory.entries.forEach { category ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(category.name, modifier = Modifier.weight(1f))
                        Switch(
                            checked = uiState.notificationPreferences.isEnabled(category),
                            onCheckedChange = { onSetNotificationCategory(category, it) },
                        )
                    }
                }
            }
        }
        item {
            NoirSectionCard(title = "Versteckter Serverbereich", icon = Icons.Rounded.Dns) {
                OutlinedTextField(
                    value = baseUrlInput.value,
                    onValueChange = { baseUrlInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Server-URL") },
                )
                OutlinedTextField(
                    value = apiKeyInput.value,
                    onValueChange = { apiKeyInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("API-Key") },
                )
                // Blank fields are saved as unset.
                Button(onClick = { onSaveServerEndpoint(baseUrlInput.value, apiKeyInput.value) }) {
                    Text("Server speichern")
                }
            }
        }
    }
}

private fun verifiedLabel(verified: Boolean): String = if (verified) "verifiziert" else "nicht verifiziert"

private fun PulseNotificationPreferences.isEnabled(category: PulseNotificationCategory): Boolean = when (category) {
    PulseNotificationCategory.SAFETY -> safetyEnabled
    PulseNotificationCategory.JOURNEY -> journeyEnabled
    PulseNotificationCategory.CHAT -> chatEnabled
    PulseNotificationCategory.FRIENDS_CIRCLE -> friendsCircleEnabled
    PulseNotificationCategory.VENUE -> venueEnabled
    PulseNotificationCategory.SYNC -> syncEnabled
}
