/*
 * Keeps one app-wide accent colour chosen from a fixed preset list, starting with the first.
 * select or selectById replaces it and then calls each registered listener. color and alpha read
 * the accent on every call, so listeners can simply read them again.
 */
package com.galnelin.scaffold.ui.theme

import android.graphics.Color

/**
 * 强调色预设。选中后通知所有监听者，Theme.color 始终返回当前选中色。
 */
object Theme {
    data class Accent(val id: String, val label: String, val color: Int)

    val PRESETS = listOf(
        Accent("ice", "冰蓝", Color.parseColor("#57B9FF")),   // 默认
        Accent("sky", "天蓝", Color.parseColor("#4DA3FF")),
        Accent("cyan", "青蓝", Color.parseColor("#3FD0D8")),
        Accent("violet", "紫罗兰", Color.parseColor("#8E8BFF")),
        Accent("pink", "樱粉", Color.parseColor("#FF8FC7")),
        Accent("amber", "暖橙", Color.parseColor("#F0A03C")),
        Accent("mint", "薄荷", Color.parseColor("#4ED8A0")),
    )

    var accent: Accent = PRESETS[0]
        private set

    private val listeners = mutableListOf<() -> Unit>()

    fun select(a: Accent) {
        accent = a
        // Iterating over a copy lets a listener remove itself during the callback without a
        // ConcurrentModificationException.
        listeners.toList().forEach { it() }
    }

    fun selectById(id: String) {
        // An unknown id changes nothing and notifies no listener.
        PRESETS.firstOrNull { it.id == id }?.let { select(it) }
    }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    /** 当前强调色 ARGB。 */
    val color: Int get() = accent.color

    /** 当前强调色按透明度输出 ARGB。 */
    fun alpha(a: Float): Int = Color.argb(
        (255 * a).toInt(), Color.red(color), Color.green(color), Color.blue(color)
    )
}
