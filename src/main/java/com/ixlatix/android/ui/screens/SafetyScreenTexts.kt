package com.ixlatix.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures nothing, so one shared instance serves every composition and stays the same
 * across recompositions. Text that depends on state cannot live here.
 */
internal object `ComposableSingletons$SafetyScreenKt` {
  /**
   * The RowScope receiver fits row-shaped content parameters, such as a Material3 Button's
   * content. The plain () -> Unit lambdas fit label or placeholder slots instead.
   */
  internal val `lambda$-228037728`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Auswahl uebernehmen")
  }

  internal val `lambda$297790`: @Composable() (() -> Unit) = @Composable {
    Text("Standort-Hinweis")
  }

  internal val `lambda$-823513025`: @Composable() (() -> Unit) = @Composable {
    Text("z. B. Toilette links, Hinterer Gang, Parkdeck Ebene 2")
  }

  internal val `lambda$1985137558`: @Composable() (RowScope.() -> Unit) = @Composable {
    // onPrimary only contrasts with a primary-colored container. If that container's color
    // changes, this color must change with it.
    Text("Alles OK", color = MaterialTheme.colorScheme.onPrimary)
  }

  internal val `lambda$1898491927`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("SOS zuruecknehmen")
  }

  internal val `lambda$1153009589`: @Composable() (() -> Unit) = @Composable {
    Text("Startposition")
  }

  internal val `lambda$-531863714`: @Composable() (() -> Unit) = @Composable {
    Text("Ziel")
  }

  internal val `lambda$1051284127`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Ziel waehlen")
  }

  internal val `lambda$200311741`: @Composable() (() -> Unit) = @Composable {
    Text("ETA")
  }

  internal val `lambda$932487196`: @Composable() (() -> Unit) = @Composable {
    Text("Teilen mit")
  }

  internal val `lambda$494215112`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Freunde und Circles auswaehlen")
  }

  internal val `lambda$1226390567`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Heimweg starten")
  }

  internal val `lambda$-895598917`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Sicher angekommen")
  }

  internal val `lambda$618690179`: @Composable() (() -> Unit) = @Composable {
    Text("Adresse (optional)")
  }

  internal val `lambda$-662888771`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Adresse suchen")
  }

  internal val `lambda$1653324852`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Aktueller Standort")
  }

  internal val `lambda$1497071193`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Ziel uebernehmen")
  }
}
