/*
 * Launches the app as a user would, checks that the tab bar shows the Tab labels in order, that
 * Home is showing with its greeting and that a session is active, then saves the drawn window as a
 * PNG. NATIVE graphics mode is what makes draw produce real pixels. At xhdpi the 411 by 891 dp
 * qualifiers give a window of 822 by 1782 pixels.
 */
package com.galnelin.scaffold

import android.graphics.Bitmap
import android.graphics.Canvas
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.ui.GlassTabBar
import com.galnelin.scaffold.ui.Tab
import com.galnelin.scaffold.ui.screens.HomeScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Start: also the README's start command, which keeps the window as target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    @Test
    fun startShowsHomeWithFiveTabsAndASession() {
        val c = TestApp.launch()
        val root = TestApp.root(c)
        val bar = TestApp.all(root).filterIsInstance<GlassTabBar>().single()
        // The texts come from a depth-first walk of the bar, so labels must appear in Tab.entries
        // order.
        assertEquals(Tab.entries.map { it.label }, TestApp.texts(bar))
        assertTrue(TestApp.all(root).any { it is HomeScreen })
        assertTrue(TestApp.texts(root).contains("今天想让哈基猫做点什么？"))
        assertNotNull(AppState.activeSession)

        val decor = c.get().window.decorView
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(shot))
        // The path is relative to the working directory, and outputStream throws if target does
        // not exist; PNG is lossless, so the quality of 100 has no effect.
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
