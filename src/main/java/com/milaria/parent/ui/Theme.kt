/*
 * Defines one fixed light Material 3 color scheme and a theme wrapper that applies it to
 * composable content.
 */
package com.milaria.parent.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each on* color is drawn on top of its matching role. Roles not set here keep lightColorScheme's
 * defaults.
 */
private val ParentColorScheme = lightColorScheme(
    primary = Color(0xFFD24C7A),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFFFE1EB),
    onPrimaryContainer = Color(0xFF4E0E27),
    secondary = Color(0xFF7A5C68),
    onSecondary = Color(0xFFFFFFFF),
    tertiary = Color(0xFFC77A00),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFFFF0D4),
    onTertiaryContainer = Color(0xFF4A2C00),
    background = Color(0xFFFCF8FA),
    onBackground = Color(0xFF2A2428),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF2A2428),
    surfaceVariant = Color(0xFFF1EAED),
    onSurfaceVariant = Color(0xFF5C5259),
    error = Color(0xFFC4373C),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFFBE1E1),
    onErrorContainer = Color(0xFF8E2226),
    outline = Color(0xFFDFD8DB),
    outlineVariant = Color(0xFFEFE9EC)
)

/**
 * Content inside this reads these colors through MaterialTheme.colorScheme. Typography and shapes
 * keep MaterialTheme's defaults because only colorScheme is passed.
 */
@Composable
fun MilaRiaParentTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ParentColorScheme,
        content = content
    )
}
