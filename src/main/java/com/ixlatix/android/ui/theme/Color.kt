/*
 * Defines the app's fixed palette as fully opaque ARGB Compose colors, which the theme maps onto
 * Material roles.
 */
package com.ixlatix.android.ui.theme

import androidx.compose.ui.graphics.Color

val DeepSpaceBlack = Color(0xFF09090B)
val CharcoalCharisma = Color(0xFF18181B)
val PulsePurple = Color(0xFF9333EA)
val NeonViolet = Color(0xFFA855F7)
val SoftMist = Color(0xFFF1F5F9)
val AshGrey = Color(0xFF94A3B8)
val SlateCore = Color(0xFF334155)
