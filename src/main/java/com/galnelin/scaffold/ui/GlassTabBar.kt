/*
 * Builds the bottom tab bar: one clickable cell per Tab entry, laid out in a row inside a tinted
 * glass pill, with the selected cell highlighted. Taps only report the tab through onSelect. The
 * owner must call setCurrent, which stores the tab and repaints every cell from the items map.
 * refresh re-tints the glass and repaints after a theme change.
 */
package com.galnelin.scaffold.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.galnelin.scaffold.ui.glass.GlassFactory
import com.galnelin.scaffold.ui.glass.UiKit
import com.galnelin.scaffold.ui.theme.Theme
import com.galnelin.scaffold.ui.theme.UiColors

/** 底部 Tab 栏（液态玻璃胶囊） */
class GlassTabBar(private val ctx: Context) : LinearLayout(ctx) {
    /**
     * Receives the tapped tab. Tapping does not move the highlight itself, so the listener has to
     * call setCurrent; RootLayout does this through switchTo.
     */
    var onSelect: ((Tab) -> Unit)? = null
    private val glass = GlassFactory.pill(ctx, 0.34f)
    private val row = LinearLayout(ctx)
    /**
     * LinkedHashMap keeps the enum order, so paint visits cells in the order they appear on
     * screen.
     */
    private val items = LinkedHashMap<Tab, LinearLayout>()
    private var current = Tab.Home

    init {
        orientation = VERTICAL
        setPadding(
            UiKit.dp(ctx, 10f), UiKit.dp(ctx, 8f),
            UiKit.dp(ctx, 10f), UiKit.dp(ctx, 14f)
        )
        row.orientation = HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        glass.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(glass, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        Tab.values().forEach { t -> addTab(t) }
        // Runs only after every cell exists, so the first paint styles all of them.
        setCurrent(Tab.Home)
    }

    private fun addTab(t: Tab) {
        val cell = LinearLayout(ctx).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            val p = UiKit.dp(ctx, 6f)
            setPadding(0, p, 0, p)
            isClickable = true
            setOnClickListener { onSelect?.invoke(t) }
        }
        val label = TextView(ctx).apply {
            text = t.label; textSize = 11f; gravity = Gravity.CENTER
        }
        // The label is kept in the cell's tag so paint can restyle it without searching the cell's
        // children.
        cell.addView(label); cell.tag = label
        items[t] = cell
        // Zero width with weight 1 splits the row evenly; with five tabs, each cell gets one
        // fifth.
        row.addView(cell, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setCurrent(t: Tab) { current = t; paint() }

    fun refresh() {
        // The glass tint is fixed when the pill is built, so a theme change needs this re-tint
        // with the current Theme.color.
        GlassFactory.applyAccent(glass, 0.34f)
        paint()
    }

    private fun paint() {
        items.forEach { (tab, cell) ->
            val on = tab == current
            val label = cell.tag as? TextView
            label?.setTextColor(if (on) Theme.color else UiColors.TXT_FAINT)
            label?.typeface = if (on) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // The soft accent background is created on each paint, so it always uses the theme
            // color that is current at that moment.
            cell.background = if (on) UiKit.accentSoftBg(ctx, 12f, 0.18f) else null
            // This replaces the 0/6/0/6 padding set in addTab, so after the first paint every cell
            // has 6dp on the sides and 8dp top and bottom.
            cell.setPadding(UiKit.dp(ctx, 6f), UiKit.dp(ctx, 8f), UiKit.dp(ctx, 6f), UiKit.dp(ctx, 8f))
        }
        glass.invalidate()
    }
}
