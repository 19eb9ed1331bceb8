/*
 * Keeps three fixed English button labels as shared composable lambdas, each rendering one Text.
 */
package com.ixlatix.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NoirChromeTexts {
    /**
     * The RowScope receiver matches a Material 3 button's content parameter type, so these pass
     * straight in.
     */
    internal val refreshButton: @Composable RowScope.() -> Unit = @Composable { Text("Refresh") }

    internal val signOutButton: @Composable RowScope.() -> Unit = @Composable { Text("Sign out") }

    internal val signInButton: @Composable RowScope.() -> Unit = @Composable { Text("Sign in") }
}
