/*
 * Holds the selected accent preset as Compose state, starting from the first preset; composables
 * reading color recompose after select.
 */
package com.galnelin.scaffold.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

object Accent {
    var current: AccentTheme by mutableStateOf(ACCENT_PRESETS[0])
        private set

    fun select(t: AccentTheme) { current = t }

    val color: Color get() = current.color
}
