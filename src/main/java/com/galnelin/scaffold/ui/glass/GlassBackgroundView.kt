/*
 * Paints the full-screen backdrop in layers: a vertical linear gradient, two radial glows (one in
 * the accent color, one in a fixed color), then a grid of faint dots. Every gradient is rebuilt
 * from the current width and height on each draw. Setting accent triggers a redraw.
 */
package com.galnelin.scaffold.ui.glass

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import com.galnelin.scaffold.ui.theme.UiColors

/**
 * 氛围背景：
 *   • 深蓝纵向线性渐变
 *   • 主题色 + 蓝色径向发光斑
 *   • 淡淡点阵网格点缀
 */
class GlassBackgroundView(context: Context) : View(context) {

    private val density = resources.displayMetrics.density
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(28, 255, 255, 255) }
    /**
     * The setter invalidates, so assigning a new theme color repaints right away.
     */
    var accent: Int = Color.parseColor("#57B9FF")
        set(value) { field = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // 底层深邃渐变（深蓝玻璃底）
        val lg = LinearGradient(
            0f, 0f, 0f, h,
            intArrayOf(UiColors.BG, Color.parseColor("#14304F"), Color.parseColor("#0E1B2E")),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP
        )
        // The shader is created per draw because its end point depends on the current height.
        bgPaint.shader = lg
        canvas.drawRect(0f, 0f, w, h, bgPaint)
        // Cleared so later draws with bgPaint are not affected by this gradient.
        bgPaint.shader = null

        // 径向发光斑：左上主题色，右下蓝色
        glowPaint.shader =
            RadialGradient(w * 0.20f, h * 0.16f, w * 0.75f, intArrayOf(alpha(accent, 0.30f), 0), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        // Each glow fades to 0, which is fully transparent, so it only brightens the area near its
        // center.
        canvas.drawRect(0f, 0f, w, h, glowPaint)
        glowPaint.shader =
            RadialGradient(w * 0.85f, h * 0.72f, w * 0.60f, intArrayOf(alpha(0xFF57B9FF.toInt(), 0.20f), 0), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, glowPaint)
        glowPaint.shader = null

        // 淡淡点阵网格
        val step = 26f * density
        val rr = 1.6f * density
        // Dots start one step in from the edges. At density 2 the step is 52px, so a 1080px-wide
        // view gets dots at x = 52 through 1040: 20 columns.
        var y = step
        while (y < h) { var x = step; while (x < w) { canvas.drawCircle(x, y, rr, dotPaint); x += step }; y += step }
    }
    /**
     * Keeps the RGB of c and replaces its alpha with 255·a, truncated. For example, 0.30 gives 76
     * and 0.20 gives 51.
     */
    private fun alpha(c: Int, a: Float) = Color.argb((255 * a).toInt(), Color.red(c), Color.green(c), Color.blue(c))
}
