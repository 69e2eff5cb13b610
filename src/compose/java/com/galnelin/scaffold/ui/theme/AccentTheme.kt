package com.galnelin.scaffold.ui.theme

import androidx.compose.ui.graphics.Color

/** 预设强调色：id、显示名与对应的颜色。 */
data class AccentTheme(val id: String, val label: String, val color: Color)
