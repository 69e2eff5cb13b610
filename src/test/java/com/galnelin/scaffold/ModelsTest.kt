/*
 * Robolectric tests for the Models tab. Each test launches the app with one custom provider, p1,
 * next to the account provider and opens that tab. Cards are found as the grandparent of their
 * name text. Editor fields are found by their order in the dialog: name, base URL, key, model.
 */
package com.galnelin.scaffold

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import com.galnelin.scaffold.TestApp.byText
import com.galnelin.scaffold.TestApp.click
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.Provider
import com.galnelin.scaffold.ui.Tab
import com.galnelin.scaffold.ui.theme.Theme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private val c = lazy {
        TestApp.launch().also {
            AppState.upsertProvider(Provider(id = "p1", name = "我的中转", baseUrl = "http://a/v1", apiKey = "k", model = "m", custom = true))
            TestApp.tab(it, Tab.Models)
        }
    }
    private val root get() = TestApp.root(c.value)

    private fun card(name: String) = byText(root, name).parent.parent as View
    private fun fields() = TestApp.all(TestApp.dialog()).filterIsInstance<EditText>()

    @Test
    fun tapSelectsTheActiveProviderAndMovesTheHighlight() {
        card("我的中转").performClick(); TestApp.idle()
        assertEquals("p1", AppState.activeProviderId)
        // Only the active card gets the Theme.alpha(0.12f) fill; the account card's colour must
        // differ.
        assertEquals(Theme.alpha(0.12f), (card("我的中转").background as GradientDrawable).color!!.defaultColor)
        assertTrue(Theme.alpha(0.12f) != (card("账号提供商").background as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun editorSavesTrimmedFieldsAndTheAccountProviderOnlyItsModel() {
        TestApp.all(card("账号提供商")).first { it is android.widget.TextView && it.text == "编辑" }.performClick()
        // For the account provider only the model field is enabled.
        assertEquals(listOf(false, false, false, true), fields().map { it.isEnabled })
        fields()[3].setText(" gpt-4o-mini ")
        click(TestApp.dialog(), "保存并启用")
        // The model is trimmed and saved on providers[0], the account provider.
        assertEquals("gpt-4o-mini", AppState.providers[0].model)

        TestApp.all(card("我的中转")).first { it is android.widget.TextView && it.text == "编辑" }.performClick()
        assertTrue(fields().all { it.isEnabled })
        fields()[0].setText(" 新名字 "); fields()[1].setText(" http://b/v1 "); fields()[2].setText(" k2 ")
        click(TestApp.dialog(), "保存并启用")
        // Name and base URL are trimmed, while the key keeps its spaces; the model m is left
        // untouched.
        assertEquals(Provider("p1", "新名字", "http://b/v1", " k2 ", "m", custom = true), AppState.providers[1])
        assertEquals("p1", AppState.activeProviderId)
    }

    @Test
    fun addCancelAndDeleteLeaveTheAccountProvider() {
        click(root, "＋ 添加模型提供商")
        click(TestApp.dialog(), "取消")
        // Cancel adds nothing, leaving the account provider and p1.
        assertEquals(2, AppState.providers.size)
        click(root, "＋ 添加模型提供商")
        fields()[3].setText("deepseek-chat")
        click(TestApp.dialog(), "保存并启用")
        val added = AppState.providers.last()
        // A new provider gets the default name 我的中转 with custom = true, and saving makes it
        // active.
        assertEquals(listOf("我的中转", true, "deepseek-chat"), listOf(added.name, added.custom, added.model))
        assertEquals(added.id, AppState.activeProviderId)
        // Only the two custom providers have ✕; deleting the active one falls back to the account.
        val deletes = TestApp.all(root).filter { it is android.widget.TextView && it.text == "✕" }
        assertEquals(2, deletes.size)
        deletes.forEach { it.performClick() }; TestApp.idle()
        // Both custom providers are deleted, and only account remains and is active.
        assertEquals(listOf("account"), AppState.providers.map { it.id })
        assertEquals("account", AppState.activeProviderId)
    }
}
