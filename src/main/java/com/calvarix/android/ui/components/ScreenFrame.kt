/*
 * Wraps screen content in the app theme and a Material Surface, which paints the theme's surface
 * color behind it.
 */
package com.calvarix.android.ui.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.calvarix.android.ui.theme.LifestyleTheme

@Composable
fun ScreenFrame(content: @Composable () -> Unit) {
  LifestyleTheme { Surface { content() } }
}
