/*
 * Hosts the app's top-level pages: a gradient background, a content frame showing one screen, and
 * the glass tab bar pinned on top at the bottom. Selecting a tab rebuilds the page for that tab
 * and moves the bar's highlight. A theme listener updates the background accent, re-tints the bar
 * and rebuilds the current page. The listener is registered in init and removed when the view
 * detaches.
 */
package com.galnelin.scaffold.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.ui.glass.GlassBackgroundView
import com.galnelin.scaffold.ui.glass.UiKit
import com.galnelin.scaffold.ui.screens.AccountScreen
import com.galnelin.scaffold.ui.screens.HomeScreen
import com.galnelin.scaffold.ui.screens.ModelsScreen
import com.galnelin.scaffold.ui.screens.SettingsScreen
import com.galnelin.scaffold.ui.screens.SkillsScreen
import com.galnelin.scaffold.ui.theme.Theme

/** Tab 容器：渐变氛围背景 + 内容区 + 底部玻璃 TabBar */
class RootLayout(private val ctx: Context) : FrameLayout(ctx) {

    private val bg = GlassBackgroundView(ctx)
    private val content = FrameLayout(ctx)
    private val tabBar = GlassTabBar(ctx)
    /**
     * Kept in a field so the same lambda reference can be passed to removeListener on detach.
     */
    private val onTheme: () -> Unit = { bg.accent = Theme.color; tabBar.refresh(); refreshCurrent() }

    init {
        addView(bg, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // content 留出 TabBar 空间
        content.setPadding(0, 0, 0, UiKit.dp(ctx, 74f))
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added last, so it draws over the bottom of the content; the 74dp padding above keeps
        // page content out from under it.
        addView(tabBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
        })
        bg.accent = Theme.color
        // Starts a session when none exist, before any screen is constructed.
        if (AppState.sessions.isEmpty()) AppState.startNewSession()
        tabBar.onSelect = { switchTo(it) }
        Theme.addListener(onTheme)
        switchTo(Tab.Home)
        // 布局完成后重绘背景
        post { bg.invalidate() }
    }

    /**
     * This initializer runs after the init block, because it sits below it. It sets Home again,
     * which matches what init's switchTo already stored.
     */
    private var current = Tab.Home

    /** 切换到指定 Tab 为顶层页面 */
    fun switchTo(t: Tab) {
        current = t
        // Each switch throws away the old page and builds a new instance, so page state does not
        // survive switching tabs or a theme change.
        content.removeAllViews()
        val page: View = when (t) {
            Tab.Home -> HomeScreen(ctx)
            Tab.Skills -> SkillsScreen(ctx)
            Tab.Models -> ModelsScreen(ctx)
            Tab.Account -> AccountScreen(ctx)
            Tab.Settings -> SettingsScreen(ctx)
        }
        content.addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        tabBar.setCurrent(t)
    }

    /**
     * Rebuilding the page lets screens pick up the new theme colors they read at construction.
     */
    private fun refreshCurrent() = switchTo(current)

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Theme.removeListener(onTheme)
    }
}
