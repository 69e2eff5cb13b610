package com.galnelin.scaffold

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.example.relay.RelayStubServer
import com.galnelin.scaffold.data.AccountApi
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.Node
import com.galnelin.scaffold.data.Provider
import com.galnelin.scaffold.data.Settings
import com.galnelin.scaffold.ui.GlassTabBar
import com.galnelin.scaffold.ui.RootLayout
import com.galnelin.scaffold.ui.Tab
import com.galnelin.scaffold.ui.theme.Theme
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** Test helpers: a fresh AppState, the app started as a user starts it, and view look-ups. */
object TestApp {
    /** The stand-in relay, shared by all tests; both nodes point at it under two host names. */
    val relay: RelayStubServer by lazy { RelayStubServer.start() }

    /** AppState is a Kotlin object and outlives a test: put it back as the app starts. */
    fun reset() {
        AccountApi.logout()
        AppState.account = null
        AppState.sessions.clear(); AppState.activeSessionId = ""
        AppState.providers.clear(); AppState.providers += Provider(id = "account", name = "账号提供商")
        AppState.activeProviderId = "account"
        AppState.nodes[0] = Node("main", "主节点", relay.url)
        AppState.nodes[1] = Node("alt", "备用节点", "http://localhost:${relay.port}")
        AppState.activeNodeId = "main"
        listOf(AppState.tokens, AppState.accountModels, AppState.memories, AppState.skills, AppState.attachments)
            .forEach { it.clear() }
        AppState.updateSettings(Settings())
        AppState.suDetected = false
        Theme.select(Theme.PRESETS[0])
        // FileProvider keeps its roots in a static cache, while each test has its own data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        idle()
    }

    fun launch(): ActivityController<MainActivity> {
        reset()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    fun root(c: ActivityController<MainActivity>) = c.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RootLayout

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for answers that come back from worker threads. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(10); idle()
        }
    }

    fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> find(v: View): T = all(v).filterIsInstance<T>().first()

    fun texts(v: View) = all(v).filterIsInstance<TextView>().map { it.text.toString() }

    fun byText(v: View, s: String): TextView =
        all(v).filterIsInstance<TextView>().lastOrNull { it.text.toString() == s } ?: throw AssertionError("no view '$s' in ${texts(v)}")

    fun click(v: View, s: String) { byText(v, s).performClick(); idle() }

    /** Taps [anchor] and picks [item] from the popup menu it opens. */
    fun popup(v: View, anchor: String, item: String) {
        click(v, anchor)
        val pm = ShadowPopupMenu.getLatestPopupMenu()
        val mi = (0 until pm.menu.size()).map { pm.menu.getItem(it) }.first { it.title.toString() == item }
        shadowOf(pm).onMenuItemClickListener.onMenuItemClick(mi); idle()
    }

    /** The views of the dialog shown last. */
    fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** Calls an AccountApi method and waits for its callback. */
    fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var r: Result<T>? = null
        call { r = it }
        waitUntil { r != null }
        return r!!
    }

    fun tab(c: ActivityController<MainActivity>, t: Tab) {
        val bar = all(root(c)).filterIsInstance<GlassTabBar>().first()
        (byText(bar, t.label).parent as View).performClick(); idle()
    }
}
