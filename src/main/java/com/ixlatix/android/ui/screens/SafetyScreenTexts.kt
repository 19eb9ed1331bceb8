/*
 * Supplies fixed German text for a safety screen as composable lambdas: button captions, field
 * labels, a field placeholder and a dialog title. Callers pass these values into Material slots
 * instead of building the text inline. Nothing here holds state, and the values can be used in any
 * order.
 */
package com.ixlatix.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Because this is an object, each lambda is created once and the same instance is reused on every
 * recomposition.
 */
internal object SafetyScreenTexts {
  /**
   * The RowScope receiver matches the content slot type of Material3 buttons, so every RowScope
   * value here can be passed straight into one.
   */
  internal val confirmShareSelectionButton: @Composable RowScope.() -> Unit = @Composable {
    Text("Auswahl uebernehmen")
  }

  /**
   * With no receiver, this fits slots such as a text field's label or placeholder.
   */
  internal val locationHintLabel: @Composable () -> Unit = @Composable {
    Text("Standort-Hinweis")
  }

  internal val locationHintPlaceholder: @Composable () -> Unit = @Composable {
    Text("z. B. Toilette links, Hinterer Gang, Parkdeck Ebene 2")
  }

  internal val disarmPanicButton: @Composable RowScope.() -> Unit = @Composable {
    // This is the only text that sets an explicit colour. The rest take the content colour
    // supplied by their slot.
    Text("Alles OK", color = MaterialTheme.colorScheme.onPrimary)
  }

  internal val cancelSosButton: @Composable RowScope.() -> Unit = @Composable {
    Text("SOS zuruecknehmen")
  }

  internal val originLabel: @Composable () -> Unit = @Composable {
    Text("Startposition")
  }

  internal val destinationLabel: @Composable () -> Unit = @Composable {
    Text("Ziel")
  }

  internal val pickDestinationOnMapButton: @Composable RowScope.() -> Unit = @Composable {
    Text("Ziel waehlen")
  }

  internal val etaLabel: @Composable () -> Unit = @Composable {
    Text("ETA")
  }

  internal val shareDialogTitle: @Composable () -> Unit = @Composable {
    Text("Teilen mit")
  }

  internal val chooseShareTargetsButton: @Composable RowScope.() -> Unit = @Composable {
    Text("Freunde und Circles auswaehlen")
  }

  internal val startJourneyButton: @Composable RowScope.() -> Unit = @Composable {
    Text("Heimweg starten")
  }

  internal val arrivedSafelyButton: @Composable RowScope.() -> Unit = @Composable {
    Text("Sicher angekommen")
  }

  internal val addressLabel: @Composable () -> Unit = @Composable {
    Text("Adresse (optional)")
  }

  internal val searchAddressButton: @Composable RowScope.() -> Unit = @Composable {
    Text("Adresse suchen")
  }

  internal val currentLocationButton: @Composable RowScope.() -> Unit = @Composable {
    Text("Aktueller Standort")
  }

  internal val confirmMapDestinationButton: @Composable RowScope.() -> Unit = @Composable {
    Text("Ziel uebernehmen")
  }
}
