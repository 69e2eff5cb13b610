/*
 * Builds the shared glass panels: panel configures a LiquidGlassView with fixed material settings
 * and the theme tint, and pill is panel with a huge corner radius and lighter refraction. section
 * builds a padded column with an optional heading and caller content, wraps it in a panel and
 * gives it LinearLayout params. The tint is read from Theme.color only at build time, so callers
 * re-tint with applyAccent when the theme changes.
 */
package com.galnelin.scaffold.ui.glass

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.example.liquidglass.BlurMethod
import com.example.liquidglass.GlassAccessibilityMode
import com.example.liquidglass.GlassMaterial
import com.example.liquidglass.LiquidGlassView
import com.galnelin.scaffold.ui.theme.Theme
import com.galnelin.scaffold.ui.theme.UiColors

/**
 * 液态玻璃（折射 + 动态模糊 + 色散）统一构建，各页面共用。
 */
object GlassFactory {

    /**
     * 构建液态玻璃面板。主题色变更时可调用 [applyAccent] 重新着色。
     *
     * @param cornerRadiusDp 圆角（dp）
     * @param tintStrength   主题色着色强度 0..1
     * @param refraction     折射高度
     * @param dispersion     色散强度
     */
    fun panel(
        ctx: Context,
        cornerRadiusDp: Float = 22f,
        tintStrength: Float = 0.30f,
        refraction: Float = 200f,
        dispersion: Float = 0.16f
    ): LiquidGlassView = LiquidGlassView(ctx).apply {
        enableDynamicBackground = true
        useShaderPipeline = true
        material = GlassMaterial.REGULAR
        // The radius is converted from dp to px, e.g. 22dp at density 2.0 gives 44px.
        this.cornerRadius = cornerRadiusDp * ctx.resources.displayMetrics.density
        refractionHeight = refraction; bevelWidth = 56f
        dispersionStrength = dispersion
        blurAmount = 0.055f
        saturation = 150f
        enableEdgeHighlight = true; enableSensorHighlight = true
        enableAdaptiveTint = true; enablePressEffect = true; pressScale = 0.97f
        blurMethod = BlurMethod.SMART
        enableBackdropBlur = true
        enableChromaticAberration = true
        enableChromaticDispersion = true
        accessibilityMode = GlassAccessibilityMode.AUTO
        collectFrameStats = false
        // The tint uses the theme color current at construction; later theme changes require
        // applyAccent.
        setGlassTint(Theme.color, tintStrength)
    }

    /** 胶囊形玻璃（用于 Tab 底栏） */
    fun pill(ctx: Context, tintStrength: Float = 0.34f): LiquidGlassView =
        panel(ctx, cornerRadiusDp = 999f, tintStrength = tintStrength,
            refraction = 170f, dispersion = 0.12f)

    /** 主题色变更时重新着色 */
    fun applyAccent(g: LiquidGlassView, strength: Float = 0.30f) { g.setGlassTint(Theme.color, strength); g.invalidate() }

    /**
     * Returns the glass itself with the content added, filling it.
     */
    fun wrap(ctx: Context, glass: LiquidGlassView, content: View): FrameLayout {
        glass.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        return glass
    }

    /** 玻璃分区：标题（可空）+ 内容列，放在一块玻璃面板里，供设置 / 账号页使用。 */
    fun section(ctx: Context, title: String, fill: LinearLayout.() -> Unit): FrameLayout {
        val box = UiKit.col(ctx).apply {
            val p = UiKit.dp(ctx, 16f)
            setPadding(p, p, p, p)
        }
        // A blank title skips both the heading and its spacer, so the content starts at the top
        // padding.
        if (title.isNotBlank()) {
            box.addView(UiKit.text(ctx, title, 15f, UiColors.TXT, true))
            box.addView(UiKit.spacer(ctx, 10f))
        }
        // The caller's builder runs after the heading is added, so its views appear below it.
        box.fill()
        return wrap(ctx, panel(ctx), box).apply {
            // LinearLayout params with a 14dp bottom margin, so stacked sections in a vertical
            // LinearLayout are spaced apart.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = UiKit.dp(ctx, 14f) }
        }
    }

    fun overlay(ctx: Context, color: Int, alpha: Float): Int {
        // Alpha 0.5 gives 127, because the product is truncated.
        val a = (255 * alpha).toInt()
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))
    }
}
