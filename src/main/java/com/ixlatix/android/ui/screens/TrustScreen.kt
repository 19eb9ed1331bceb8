/*
 * Renders the trust screen as one scrolling list of cards for creating friend and circle codes,
 * redeeming a code, listing contacts and checking in at a venue. Data flows one way. Codes,
 * contacts and the last check-in are read from the passed MainUiState, and each button reports its
 * action upward through a callback. Only the three text inputs are held locally, so anything the
 * screen shows after an action depends on the caller supplying a new uiState.
 */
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
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Password
import androidx.compose.material.icons.rounded.PersonAddAlt1
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixlatix.android.data.local.InviteCodeType
import com.ixlatix.android.ui.MainUiState
import com.ixlatix.android.ui.components.EmptyState
import com.ixlatix.android.ui.components.NoirSectionCard

/**
 * Each callback receives the trimmed text of its field, so leading or trailing spaces typed by the
 * user never reach the caller.
 */
@Composable
fun TrustScreen(
    uiState: MainUiState,
    onCreateInvite: (String) -> Unit,
    onAcceptInvite: (String) -> Unit,
    onCreateCircle: (String, List<String>) -> Unit,
    onCheckInVenue: (String) -> Unit,
) {
    // rememberSaveable keeps typed text across configuration changes such as rotation. The state
    // objects are kept rather than delegated, so the lambdas below read and write .value.
    val codeInput = rememberSaveable { mutableStateOf("") }
    // The prefilled name means the create-circle button starts out enabled.
    val circleNameInput = rememberSaveable { mutableStateOf("Noir Circle") }
    val venueInput = rememberSaveable { mutableStateOf("") }
    // lastOrNull takes the last matching entry in list order, skipping only the exact status
    // "expired". For example, [TRUST active, TRUST expired] shows the active one. With no match
    // the value is null and the code text below is hidden.
    val trustCode = uiState.inviteCodes.lastOrNull { it.type == InviteCodeType.TRUST && it.status != "expired" }
    val circleCode = uiState.inviteCodes.lastOrNull { it.type == InviteCodeType.CIRCLE && it.status != "expired" }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            NoirSectionCard(
                title = "Freunde",
                icon = Icons.Rounded.PersonAddAlt1,
            ) {
                // An empty string is passed because this card has no input field.
                Button(onClick = { onCreateInvite("") }) {
                    Text("Freundescode erstellen")
                }
                // The code and its status appear only once uiState holds a matching, non-expired
                // TRUST code.
                trustCode?.let {
                    Text("Freundescode: ${it.code}", fontWeight = FontWeight.Bold)
                    Text("Status: ${it.status}")
                }
            }
        }
        item {
            NoirSectionCard(
                title = "Code einloesen",
                icon = Icons.Rounded.Password,
            ) {
                OutlinedTextField(
                    value = codeInput.value,
                    onValueChange = { codeInput.value = it.uppercase() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Freundescode oder Circle code") },
                )
                // The button is enabled only when the field contains a non-whitespace character,
                // so the trimmed value passed to onAcceptInvite is never empty.
                Button(onClick = { onAcceptInvite(codeInput.value.trim()) }, enabled = codeInput.value.isNotBlank()) {
                    Text("Freunde verbinden")
                }
            }
        }
        item {
            NoirSectionCard(
                title = "Noir Circle",
                icon = Icons.Rounded.Group,
            ) {
                OutlinedTextField(
                    value = circleNameInput.value,
                    onValueChange = { circleNameInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Circle-Name") },
                )
                Button(
                    onClick = { onCreateCircle(circleNameInput.value.trim(), emptyList()) },
                    enabled = circleNameInput.value.isNotBlank(),
                ) {
                    Text("Circle erstellen")
                }
                // This uses the same newest non-expired rule as the friend code, filtered to
                // CIRCLE codes.
                circleCode?.let {
                    Text("Circle code: ${it.code}", fontWeight = FontWeight.Bold)
                    Text("Status: ${it.status}")
                }
            }
        }
        item {
            NoirSectionCard(
                title = "Freunde",
                icon = Icons.Rounded.Group,
            ) {
                // isNullOrEmpty covers both a null me and an empty contact list. The else branch
                // is therefore reached only when me is non-null, which the !! below relies on.
                if (uiState.me?.contacts.isNullOrEmpty()) {
                    EmptyState("Noch keine Freunde verbunden.")
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each contact becomes its own card showing the display name and
                        // relationship status joined by a middle dot.
                        uiState.me!!.contacts.forEach { contact ->
                            Card(
                                shape = RoundedCornerShape(18.dp),
                                colors = CardDefaults.cardColors(),
                            ) {
                                Text(
                                    text = "${contact.displayName} · ${contact.relationshipStatus}",
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
            }
        }
        item {
            NoirSectionCard(
                title = "Venue Session",
                icon = Icons.Rounded.Campaign,
            ) {
                OutlinedTextField(
                    value = venueInput.value,
                    onValueChange = { venueInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Venue name") },
                )
                // This uses the same non-blank gate as the other buttons, so onCheckInVenue never
                // receives an empty name.
                Button(onClick = { onCheckInVenue(venueInput.value.trim()) }, enabled = venueInput.value.isNotBlank()) {
                    Text("Check in")
                }
                // The check-in line comes from uiState, not from the field, so it keeps showing
                // the last confirmed venue while the user types a new one.
                uiState.lastVenueCheckIn?.let {
                    Text("Checked in: ${it.venueName}", fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
