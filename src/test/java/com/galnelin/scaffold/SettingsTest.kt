/*
 * Robolectric tests of the settings page, each opening the app on the Settings tab, tapping rows
 * found by their visible text and then checking what landed in AppState.settings, Theme and
 * AppState.suDetected. AppState and Theme are process-wide objects, so each test depends on the
 * reset that TestApp.launch performs when the lazy controller is first touched. Every tap is
 * followed by TestApp.idle so that posted work and change listeners run before the next look-up.
 */
package com.galnelin.scaffold

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.galnelin.scaffold.TestApp.byText
import com.galnelin.scaffold.TestApp.texts
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.ApprovalPolicy
import com.galnelin.scaffold.data.SandboxMode
import com.galnelin.scaffold.ui.Tab
import com.galnelin.scaffold.ui.screens.SettingsScreen
import com.galnelin.scaffold.ui.theme.Theme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * JUnit builds a new instance for each test, so this lazy launch, and the AppState reset
     * inside it, happens once per test and only when the test first needs the window.
     */
    private val c = lazy { TestApp.launch().also { TestApp.tab(it, Tab.Settings) } }
    /**
     * Read again on every use, because taps such as the accent change can rebuild the page under
     * the same root.
     */
    private val root get() = TestApp.root(c.value)
    /**
     * single() fails on zero or several attached SettingsScreen views, so a page that was replaced
     * but not detached would fail here.
     */
    private fun page() = TestApp.all(root).filterIsInstance<SettingsScreen>().single()

    /** The switch or radio button of the option row titled [title]. */
    private fun option(title: String): CompoundButton {
        // Climbs from the title until it reaches an ancestor whose parent has a CompoundButton as
        // child 0; a row built another way runs past the top, where the cast to View throws.
        var v: View = byText(root, title)
        while (v.parent !is ViewGroup || (v.parent as ViewGroup).getChildAt(0) !is CompoundButton) v = v.parent as View
        return (v.parent as ViewGroup).getChildAt(0) as CompoundButton
    }

    @Test
    fun accentTapRecoloursAndIsStored() {
        // Kept so that assertNotSame can show that choosing an accent replaced the page rather
        // than only recolouring it.
        val before = page()
        (byText(root, "樱粉").parent as View).performClick(); TestApp.idle()
        assertEquals("pink", Theme.accent.id)
        assertEquals("pink", AppState.settings.accentId)
        assertNotSame(before, page())
    }

    @Test
    fun choicesAndSwitchesAreStored() {
        option("只读").performClick(); TestApp.idle()
        option("自动执行").performClick(); TestApp.idle()
        option("液态玻璃效果").performClick(); TestApp.idle()
        option("流式输出").performClick(); TestApp.idle()
        val s = AppState.settings
        // Settings() is restored by the reset and each click toggles once, so the two switches
        // expected false start out true.
        assertEquals(listOf(SandboxMode.ReadOnly, ApprovalPolicy.Never, false, false), listOf(s.sandbox, s.approval, s.liquidGlass, s.stream))
        assertTrue(option("只读").isChecked)
    }

    @Test
    fun rootSectionFollowsDetection() {
        assertTrue(texts(root).contains("未获得 root 权限"))
        // notifyChanged is what lets the page see the new flag; setting suDetected alone shows
        // nothing.
        AppState.suDetected = true; AppState.notifyChanged(); TestApp.idle()
        option("以 root 权限运行命令").performClick(); TestApp.idle()
        assertTrue(AppState.settings.useRoot)
        // Unknown: the page says it is checking, probes once and shows the result.
        AppState.suDetected = null
        // Built directly, outside the window, so its probe starts from the unknown state;
        // waitUntil pumps the looper for up to 10 seconds while the answer comes back.
        val fresh = SettingsScreen(c.value.get())
        assertTrue(texts(fresh).contains("正在检测 root 权限…"))
        TestApp.waitUntil { !texts(fresh).contains("正在检测 root 权限…") }
        assertTrue(AppState.suDetected != null)
    }
}
