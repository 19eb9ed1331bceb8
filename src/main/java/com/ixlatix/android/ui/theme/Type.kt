/*
 * Exposes a Material3 Typography built with every default text style unchanged.
 */
package com.ixlatix.android.ui.theme

import androidx.compose.material3.Typography

val Typography = Typography()
