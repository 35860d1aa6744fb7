/*
 * Fixed, fully opaque colors that the theme maps into its dark scheme.
 */
package com.calvarix.android.ui.theme

import androidx.compose.ui.graphics.Color

val primary = Color(0xFFFFE200)
val onPrimary = Color(0xFFFFFFFF)
val surface = Color(0xFF000000)
val onSurface = Color(0xFFFFFFFF)
