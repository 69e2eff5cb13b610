/*
 * Robolectric tests of the Skills tab: text typed into the memory and skill fields is stored
 * trimmed in AppState, and blank input is dropped. The ✕ buttons remove entries again, and a
 * recommended entry starts a VIEW intent. Views are found by position or visible text, so the
 * assertions depend on the page's layout order.
 */
package com.galnelin.scaffold

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.galnelin.scaffold.TestApp.byText
import com.galnelin.scaffold.TestApp.click
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.ui.Tab
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SkillsTest {
    /**
     * Launched lazily once per test instance, which also resets AppState, so the lists start
     * empty.
     */
    private val c = lazy { TestApp.launch().also { TestApp.tab(it, Tab.Skills) } }
    private val root get() = TestApp.root(c.value)

    /** Types into the memory (0) or skill (1) field and taps its button. */
    private fun enter(field: Int, text: String, button: String) {
        // The index is the EditText's position in a depth-first walk of the tree, so the memory
        // field must come before the skill field.
        TestApp.all(root).filterIsInstance<EditText>()[field].setText(text)
        click(root, button)
    }

    @Test
    fun memoriesAndSkillsAreAddedAndDeletedAndBlankInputIgnored() {
        // Surrounding spaces must be trimmed, and the all-space entry after it must add nothing; a
        // memory is stored as the pair ("user", text).
        enter(0, "  回答用中文 ", "添加")
        enter(0, "   ", "添加")
        assertEquals(listOf("user" to "回答用中文"), AppState.memories)
        enter(1, " https://github.com/anthropics/skills/tree/main/skills/pdf ", "安装")
        enter(1, "", "安装")
        assertEquals(listOf("https://github.com/anthropics/skills/tree/main/skills/pdf"), AppState.skills)
        // The memory row's ✕ comes first, the skill row's second.
        TestApp.all(root).filter { it is android.widget.TextView && it.text == "✕" }[0].performClick()
        assertEquals(emptyList<Any>(), AppState.memories)
        // byText takes the last matching view, and with the memory gone only the skill row's ✕ is
        // left.
        click(root, "✕")
        assertEquals(emptyList<Any>(), AppState.skills)
    }

    @Test
    fun recommendedEntryOpensItsUrl() {
        (byText(root, "SkillsMP 市场").parent.parent as View).performClick()
        // Robolectric records started activities instead of opening them; if none was started this
        // is null and the next line throws.
        val i = shadowOf(c.value.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://skillsmp.com", i.dataString)
    }
}
