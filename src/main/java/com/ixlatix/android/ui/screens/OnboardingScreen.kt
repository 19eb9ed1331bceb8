/*
 * Renders a scrollable card where the user enters four values to register this device, or chooses
 * to start locally instead. The four inputs live in saveable state inside the composable, so they
 * survive configuration changes and never leave it except through the register callback. The
 * caller does the actual registration and reports progress back through the loading flag.
 */
package com.ixlatix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlatix.android.ui.components.NoirSectionCard

/**
 * onRegister receives the trimmed values in declaration order: pseudonym, phoneNumber, email,
 * deviceName.
 */
@Composable
fun OnboardingScreen(
  loading: Boolean,
  onRegister: (String, String, String, String) -> Unit,
  onSkipToOffline: () -> Unit,
) {
  // Only pseudonym and deviceName gate the register button, so phoneNumber and email may be passed
  // as empty strings.
  var pseudonym by rememberSaveable { mutableStateOf("") }
  var phoneNumber by rememberSaveable { mutableStateOf("") }
  var email by rememberSaveable { mutableStateOf("") }
  // Starts non-blank, so the deviceName check passes unless the user clears the field.
  var deviceName by rememberSaveable { mutableStateOf("PulseNoir Device") }

  // The column holds a single item.
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    item {
      NoirSectionCard(title = "Onboarding & Identity", icon = Icons.Rounded.Security) {
        OutlinedTextField(
          value = pseudonym,
          onValueChange = { pseudonym = it },
          label = { Text("Mail inbox key 1") },
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(18.dp),
        )
        OutlinedTextField(
          value = phoneNumber,
          onValueChange = { phoneNumber = it },
          label = { Text("Mail inbox key 2") },
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(18.dp),
        )
        OutlinedTextField(
          value = email,
          onValueChange = { email = it },
          label = { Text("Mail inbox key 3") },
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(18.dp),
        )
        OutlinedTextField(
          value = deviceName,
          onValueChange = { deviceName = it },
          label = { Text("Name dieses Geraets") },
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(18.dp),
        )
        Text("Ohne verifizierte Mail ist spaetere Wiederherstellung oder Uebertragung nicht moeglich.")
        // Values are trimmed only when clicked, while the stored state keeps whitespace. Because
        // isNotBlank is checked first, an input such as "  " disables the button, so a trimmed
        // pseudonym or deviceName is never empty.
        Button(
          onClick = {
            onRegister(pseudonym.trim(), phoneNumber.trim(), email.trim(), deviceName.trim())
          },
          modifier = Modifier.fillMaxWidth(),
          enabled = pseudonym.isNotBlank() && deviceName.isNotBlank() && !loading,
        ) {
          Text("Geraet registrieren")
        }
        // This button is not tied to loading, so the local start remains available during a
        // registration.
        OutlinedButton(
          onClick = onSkipToOffline,
          modifier = Modifier.fillMaxWidth(),
        ) {
          Text("Nur lokal starten")
        }
      }
    }
  }
}
