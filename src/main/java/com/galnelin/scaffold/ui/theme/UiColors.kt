/*
 * A fixed neutral palette for text, dividers, panels, background and status colours, which stays
 * the same whichever accent Theme selects.
 */
package com.galnelin.scaffold.ui.theme

import android.graphics.Color

// 界面用到的中性色（前景/面板）。强调色不在此处，见 Theme.PRESETS。
object UiColors {
    val TXT = Color.parseColor("#EAF3FF")
    val TXT_DIM = Color.parseColor("#A8C0DC")
    val TXT_FAINT = Color.parseColor("#6E86A6")
    val LINE = Color.argb(51, 255, 255, 255)       // 0.20
    val LINE_SOFT = Color.argb(26, 255, 255, 255)  // 0.10
    /**
     * PANEL has the same value as LINE_SOFT. PANEL_SOLID is the opaque choice for places where
     * translucency would let content behind show through.
     */
    val PANEL = Color.argb(26, 255, 255, 255)      // 0.10
    val PANEL_SOLID = Color.parseColor("#152A44")
    val BG = Color.parseColor("#0B1626")
    val OK = Color.parseColor("#4ECDA4")
    val ERR = Color.parseColor("#E5645A")
    val WARN = Color.parseColor("#FFC978")
}
