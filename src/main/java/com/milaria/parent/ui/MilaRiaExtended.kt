package com.milaria.parent.ui

import androidx.compose.ui.graphics.Color

/** M3 base has no success slot — provide one for happy-path status. */
object MilaRiaExtended {
    val success: Color = Color(0xFF1E7A5A)
    /**
     * Background for success areas; put onSuccessContainer content on it.
     */
    val successContainer: Color = Color(0xFFE3F3EC)
    val onSuccessContainer: Color = Color(0xFF145B42)
}
