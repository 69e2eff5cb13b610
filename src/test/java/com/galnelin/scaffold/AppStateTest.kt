/*
 * Exercises AppState directly, with no UI. It covers session titling, selection, renaming and
 * deletion, grouping by day, Markdown export and the rules for deleting providers. TestApp.reset
 * runs before each test, so sessions and providers start fresh.
 */
package com.galnelin.scaffold

import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.ChatMessage
import com.galnelin.scaffold.data.Provider
import com.galnelin.scaffold.data.Role
import com.galnelin.scaffold.data.Session
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    @Before
    fun fresh() = TestApp.reset()

    @Test
    fun sessionsTitleSelectRenameAndDelete() {
        AppState.startNewSession()
        val first = AppState.activeSessionId
        AppState.addMessage(ChatMessage(role = Role.Assistant, text = "欢迎"))
        AppState.addMessage(ChatMessage(role = Role.User, text = "不是第一条"))
        // A session whose first message came from the assistant keeps the default title, even
        // after a user message follows.
        assertEquals("新对话", AppState.activeSession!!.title)

        AppState.startNewSession()
        AppState.addMessage(ChatMessage(role = Role.User, text = "用 Go 写一个并发安全的 LRU 缓存，带单元测试"))
        AppState.addMessage(ChatMessage(role = Role.User, text = "再来"))
        // The title is the leading part of the first user message, ending before the comma, and
        // the later message does not change it.
        assertEquals("用 Go 写一个并发安全的 LRU 缓存", AppState.activeSession!!.title)

        AppState.selectSession(first)
        AppState.renameSession(first, "  ")
        // A blank rename gives 未命名 rather than an empty title.
        assertEquals("未命名", AppState.activeSession!!.title)
        AppState.startNewSession()
        val newest = AppState.activeSessionId
        AppState.selectSession(first)
        AppState.deleteSession(first)
        // Deleting the active session makes the newest remaining session active.
        assertEquals(newest, AppState.activeSessionId)
    }

    @Test
    fun groupedSessionsByDay() {
        val now = System.currentTimeMillis()
        val midnight = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Boundaries: midnight counts as today and midnight - 1 ms as yesterday, while three days
        // earlier is older; a stays ahead of d as inserted.
        AppState.sessions += listOf(Session(title = "a", updatedAt = now), Session(title = "b", updatedAt = midnight - 1),
            Session(title = "c", updatedAt = midnight - 3 * 86_400_000L), Session(title = "d", updatedAt = midnight))
        assertEquals(listOf("今天" to listOf("a", "d"), "昨天" to listOf("b"), "更早" to listOf("c")),
            AppState.groupedSessions().map { (g, s) -> g to s.map { it.title } })
        AppState.sessions.removeAll { it.title == "b" }
        // A group with no sessions left is omitted, not returned empty.
        assertEquals(listOf("今天", "更早"), AppState.groupedSessions().map { it.first })
    }

    @Test
    fun exportWritesMarkdownAndTheAccountProviderStays() {
        AppState.startNewSession()
        AppState.addMessage(ChatMessage(role = Role.User, text = "问"))
        AppState.addMessage(ChatMessage(role = Role.Assistant, text = "答"))
        // The export starts with the title as a heading and puts each message under a role
        // heading, followed by a blank line.
        assertEquals("# 问\n\n## 我\n问\n\n## GalneLin\n答\n\n", AppState.exportActiveSession())

        AppState.upsertProvider(Provider(id = "p1", name = "x", custom = true))
        AppState.setActiveProvider("p1")
        // Deleting account is ignored, and deleting the active custom provider falls back to
        // account.
        AppState.deleteProvider("account")
        AppState.deleteProvider("p1")
        assertEquals(listOf("account"), AppState.providers.map { it.id })
        assertEquals("account", AppState.activeProviderId)
    }
}
