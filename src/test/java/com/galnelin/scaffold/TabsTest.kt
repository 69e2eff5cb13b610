/*
 * Walks every tab on one launched window, checking that the matching page is attached and that
 * only the chosen tab label takes the accent colour. It then checks that switching pages and
 * recreating the activity leave the listener lists of AppState and Theme at their size just after
 * launch.
 */
package com.galnelin.scaffold

import android.widget.TextView
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.ui.GlassTabBar
import com.galnelin.scaffold.ui.Tab
import com.galnelin.scaffold.ui.screens.AccountScreen
import com.galnelin.scaffold.ui.screens.HomeScreen
import com.galnelin.scaffold.ui.screens.ModelsScreen
import com.galnelin.scaffold.ui.screens.SettingsScreen
import com.galnelin.scaffold.ui.screens.SkillsScreen
import com.galnelin.scaffold.ui.theme.Theme
import com.galnelin.scaffold.ui.theme.UiColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @Test
    fun eachTabOpensItsPageAndMovesTheHighlight() {
        val c = TestApp.launch()
        // Reads the private listeners list by reflection and counts it; renaming that field breaks
        // this test.
        fun listeners(o: Any) = (o.javaClass.getDeclaredField("listeners").apply { isAccessible = true }.get(o) as List<*>).size
        // Taken on Home, right after launch, as the baseline that later counts must match.
        val before = listeners(AppState) to listeners(Theme)
        // mapOf keeps this order, and Home comes last, so the loop ends on the page the baseline
        // was taken on.
        val pages = mapOf(Tab.Skills to SkillsScreen::class, Tab.Models to ModelsScreen::class,
            Tab.Account to AccountScreen::class, Tab.Settings to SettingsScreen::class, Tab.Home to HomeScreen::class)
        for ((tab, page) in pages) {
            TestApp.tab(c, tab)
            val views = TestApp.all(TestApp.root(c))
            assertTrue(tab.name, views.any { page.isInstance(it) })
            val labels = TestApp.all(views.filterIsInstance<GlassTabBar>().single()).filterIsInstance<TextView>()
            // The labels are expected in Tab.entries order, with Theme.color on the selected tab
            // and UiColors.TXT_FAINT on each of the others.
            assertEquals(Tab.entries.map { if (it == tab) Theme.color else UiColors.TXT_FAINT }, labels.map { it.currentTextColor })
        }
        // A page that is left, or a window that is rebuilt, takes its listeners with it.
        assertEquals(before, listeners(AppState) to listeners(Theme))
        // recreate destroys the activity and builds a new one, so equal counts mean the old views
        // unregistered their listeners.
        c.recreate(); TestApp.idle()
        assertEquals(before, listeners(AppState) to listeners(Theme))
    }
}
