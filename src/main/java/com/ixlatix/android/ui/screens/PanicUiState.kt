/*
 * States of the panic flow as shown in the UI.
 */
package com.ixlatix.android.ui.screens

enum class PanicUiState {
  Idle,
  Arming,
  Armed,
  Triggered,
  Cancelled
}
