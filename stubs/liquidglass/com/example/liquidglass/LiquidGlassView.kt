/*
 * Stand-in for the liquid-glass renderer library (com.example.liquidglass), which no registry
 * serves. It keeps only the members that GlassFactory sets; none of the refraction, blur or
 * dispersion settings is rendered. setGlassTint paints a plain rounded panel in the tint, so the
 * glass panels and the tab bar still show.
 */
package com.example.liquidglass

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout

enum class GlassMaterial { REGULAR }

enum class BlurMethod { SMART }

enum class GlassAccessibilityMode { AUTO }

class LiquidGlassView(context: Context) : FrameLayout(context) {
    var enableDynamicBackground = false
    var useShaderPipeline = false
    var material = GlassMaterial.REGULAR
    var cornerRadius = 0f
    var refractionHeight = 0f
    var bevelWidth = 0f
    var dispersionStrength = 0f
    var blurAmount = 0f
    var saturation = 0f
    var enableEdgeHighlight = false
    var enableSensorHighlight = false
    var enableAdaptiveTint = false
    var enablePressEffect = false
    var pressScale = 1f
    var blurMethod = BlurMethod.SMART
    var enableBackdropBlur = false
    var enableChromaticAberration = false
    var enableChromaticDispersion = false
    var accessibilityMode = GlassAccessibilityMode.AUTO
    var collectFrameStats = false

    /** Paints the panel in [color] at [strength] opacity (0..1), with the current corner radius. */
    fun setGlassTint(color: Int, strength: Float) {
        background = GradientDrawable().apply {
            setColor(Color.argb((255 * strength).toInt(), Color.red(color), Color.green(color), Color.blue(color)))
            cornerRadius = this@LiquidGlassView.cornerRadius
        }
    }
}
