/*
 * Provides a dark Material 3 color scheme to composable content through MaterialTheme.
 */
package com.calvarix.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Color slots not named here keep darkColorScheme's defaults.
 */
val colorScheme = darkColorScheme(
  primary = primary,
  onPrimary = onPrimary,
  surface = surface,
  onSurface = onSurface,
)

@Composable
fun LifestyleTheme(content: @Composable () -> Unit) {
  MaterialTheme(colorScheme, content = content)
}
