/*
 * Wraps composable content in a Material 3 theme built from one dark color scheme and shared
 * typography, so descendants read these colors through MaterialTheme.
 */
package com.ixlatix.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed keep the darkColorScheme defaults, so only these twelve roles are overridden.
 */
private val PulseNoirScheme = darkColorScheme(
    primary = PulsePurple,
    onPrimary = DeepSpaceBlack,
    secondary = NeonViolet,
    tertiary = Color(0xFFD8B4FE),
    background = DeepSpaceBlack,
    onBackground = SoftMist,
    surface = CharcoalCharisma,
    onSurface = SoftMist,
    surfaceVariant = SlateCore,
    onSurfaceVariant = AshGrey,
    error = Color(0xFFEF4444),
    errorContainer = Color(0xFF7F1D1D)
)

@Composable
fun IxlaTixTheme(
    content: @Composable () -> Unit
) {
    // Always applies the dark Pulse Noir palette
    MaterialTheme(
        colorScheme = PulseNoirScheme,
        typography = Typography,
        content = content
    )
}
