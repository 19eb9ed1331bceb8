package com.ixlatix.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures nothing, so one shared instance serves every call site.
 */
internal object ComposableSingletons_NoirChromeKt {
    internal val `lambda$-1627676251`: @Composable() (RowScope.() -> Unit) = @Composable { Text("Refresh") }

    internal val `lambda$-957651598`: @Composable() (RowScope.() -> Unit) = @Composable { Text("Sign out") }

    internal val `lambda$1613747387`: @Composable() (RowScope.() -> Unit) = @Composable { Text("Sign in") }
}
