/*
 * Supplies a top-bar action slot that shows a "Sign out" text button, which calls the onSignOut
 * callback given at construction when tapped.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class DeviceListTopBarAction(private val onSignOut: () -> Unit) {
    @Composable
    operator fun RowScope.invoke() {
        TextButton(onClick = onSignOut, content = { Text("Sign out") })
    }
}
