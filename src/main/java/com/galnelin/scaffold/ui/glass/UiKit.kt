/*
 * Shared view and drawable helpers used to build screens: dp-to-px conversion, rounded
 * GradientDrawables, text views, rows, columns and spacers. Helpers that use the accent read Theme
 * at call time, so their result reflects the theme only as it was when built.
 */
package com.galnelin.scaffold.ui.glass

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.galnelin.scaffold.ui.theme.Theme
import com.galnelin.scaffold.ui.theme.UiColors

/** 通用构建块（所有 Screen 共享，保持 UI 一致性） */
object UiKit {
    /**
     * The px value is truncated, so 16dp at density 2.75 gives 44 and 0.5dp at density 1 gives 0.
     */
    fun dp(ctx: Context, v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics).toInt()

    /** 纯色圆角块（面板、按钮、芯片） */
    fun rounded(color: Int, radiusPx: Number, strokeColor: Int? = null, strokePx: Number = 0f): GradientDrawable =
        GradientDrawable().apply {
            setColor(color); cornerRadius = radiusPx.toFloat()
            // The stroke is applied only when a color is given; Number lets callers pass Int px
            // from dp or Float values.
            if (strokeColor != null) setStroke(strokePx.toInt(), strokeColor)
        }

    /** 面板底（UiColors.PANEL + 细描边） */
    fun panelBg(ctx: Context, radiusDp: Float = 16f) =
        rounded(UiColors.PANEL, dp(ctx, radiusDp), UiColors.LINE_SOFT, dp(ctx, 1f))

    /** 主题色浅底 */
    fun accentSoftBg(ctx: Context, radiusDp: Float = 10f, alpha: Float = 0.16f) =
        rounded(Theme.alpha(alpha), dp(ctx, radiusDp))

    // —— 文字 ——
    fun text(ctx: Context, s: String, sizeSp: Float = 14f, color: Int = UiColors.TXT, bold: Boolean = false) =
        TextView(ctx).apply { text = s; textSize = sizeSp; setTextColor(color); if (bold) setTypeface(typeface, Typeface.BOLD) }

    /**
     * A small 11sp accent-colored label on a 6dp soft accent background.
     */
    fun tag(ctx: Context, s: String): TextView = text(ctx, s, 11f, Theme.color).apply {
        background = accentSoftBg(ctx, 6f)
        setPadding(dp(ctx, 8f), dp(ctx, 3f), dp(ctx, 8f), dp(ctx, 3f))
    }

    /** 水平行（垂直居中） */
    fun row(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun col(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Both sizes default to 0, so spacer(ctx, 10f) is a 10dp-tall, zero-width gap meant for
     * vertical columns.
     */
    fun spacer(ctx: Context, h: Float = 0f, w: Float = 0f) = View(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(dp(ctx, w), dp(ctx, h))
    }
}
