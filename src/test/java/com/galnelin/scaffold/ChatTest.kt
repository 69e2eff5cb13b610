/*
 * Robolectric tests for the home chat screen against the relay. They cover sending typed text,
 * starter cards, attachments, a provider added in the Models tab, and failure replies. home()
 * launches the app and, unless key is null, registers and activates a custom provider p1 that
 * points at the relay. c is a lazy var, so a test can swap in lazyOf(home(...)) before anything
 * launches.
 */
package com.galnelin.scaffold

import android.widget.EditText
import com.galnelin.scaffold.TestApp.byText
import com.galnelin.scaffold.TestApp.click
import com.galnelin.scaffold.TestApp.relay
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.Attachment
import com.galnelin.scaffold.data.Provider
import com.galnelin.scaffold.data.Role
import com.galnelin.scaffold.ui.Tab
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val aliceKey = "sk-alice-phone-7f3k2m9q4x8b1c6d"

    private fun home(key: String? = aliceKey) = TestApp.launch().also {
        if (key != null) {
            AppState.upsertProvider(Provider(id = "p1", name = "我的中转", baseUrl = "${relay.url}/v1", apiKey = key,
                model = "gpt-4o-mini", custom = true))
            AppState.setActiveProvider("p1"); TestApp.idle()
        }
    }

    private var c = lazy { home() }

    /** Types and sends [text], then waits for the reply when a message went out. */
    private fun send(text: String) {
        val root = TestApp.root(c.value)
        // The count taken before sending decides whether to wait. A send that adds nothing returns
        // at once; otherwise it waits for the user message plus one reply.
        val n = AppState.activeMessages.size
        TestApp.find<EditText>(root).setText(text)
        click(root, "发送")
        if (AppState.activeMessages.size > n) TestApp.waitUntil { AppState.activeMessages.size == n + 2 }
    }

    @Test
    fun typedMessageGetsTheProvidersReply() {
        send("  你好  ")
        val m = AppState.activeMessages
        // Input is trimmed before sending; the relay's reply quotes the model and the text, with a
        // count of 2 for 你好.
        assertEquals(listOf(Role.User to "你好", Role.Assistant to "收到（gpt-4o-mini）：「你好」，共 2 个字。"), m.map { it.role to it.text })
        val texts = TestApp.texts(TestApp.root(c.value))
        assertTrue(texts.containsAll(m.map { it.text } + listOf("你好", "2 条消息 · gpt-4o-mini")))
    }

    @Test
    fun theScreenStaysLiveWhileTheReplyIsOnItsWay() {
        val root = TestApp.root(c.value)
        // Port 0 picks a free port. Connections queue on this socket, but nothing ever answers
        // them, so requests stay pending.
        val silent = ServerSocket(0) // takes the request and never answers
        AppState.upsertProvider(AppState.providers.first { it.id == "p1" }.copy(baseUrl = "http://127.0.0.1:${silent.localPort}/v1"))
        (byText(root, "看看这台机器").parent.parent as android.view.View).performClick(); TestApp.idle()
        TestApp.find<EditText>(root).setText("还在吗")
        click(root, "发送")
        // Both user messages are already listed while the first request is unanswered, so a
        // pending reply does not block sending.
        assertEquals(listOf("用 system_info 看看我当前的系统与架构", "还在吗"), AppState.activeMessages.map { it.text })
        assertTrue(TestApp.texts(root).containsAll(listOf("还在吗", "2 条消息 · gpt-4o-mini")))
        // Closing the socket makes both pending requests fail, and each one then yields its own
        // failure reply.
        silent.close()
        TestApp.waitUntil { AppState.activeMessages.size == 4 }
        assertTrue(AppState.activeMessages.drop(2).all { it.role == Role.Assistant && it.text.startsWith("（请求失败") })
    }

    @Test
    fun startCardSendsItsPrompt() {
        val root = TestApp.root(c.value)
        (byText(root, "看看这台机器").parent.parent as android.view.View).performClick()
        TestApp.waitUntil { AppState.activeMessages.size == 2 }
        assertEquals("用 system_info 看看我当前的系统与架构", AppState.activeMessages[0].text)
        // The reply quotes the card's prompt inside 「」.
        assertTrue(AppState.activeMessages[1].text.contains("「用 system_info 看看我当前的系统与架构」"))
    }

    @Test
    fun blankInputSendsNothingButAnAttachmentAloneIsSent() {
        send("   ")
        // Whitespace-only input adds no message at all.
        assertEquals(0, AppState.activeMessages.size)
        AppState.attachments += Attachment(name = "a.png", kind = Attachment.Kind.Image)
        send("")
        assertEquals(listOf("a.png"), AppState.activeMessages[0].attachments.map { it.name })
        assertEquals(Role.Assistant, AppState.activeMessages[1].role)
        // Sending moves the attachments into the message and empties the tray.
        assertTrue(AppState.attachments.isEmpty())
    }

    @Test
    fun providerAddedInModelsTabIsTheOneAsked() {
        c = lazyOf(home(key = null))
        TestApp.tab(c.value, Tab.Models)
        click(TestApp.root(c.value), "＋ 添加模型提供商")
        val fields = TestApp.all(TestApp.dialog()).filterIsInstance<EditText>()
        // Fields 1 to 3 are the base URL, key and model; field 0, the name, keeps its default.
        fields[1].setText("${relay.url}/v1"); fields[2].setText("sk-admin-ops-9d4h7j2k5l8p3s6u"); fields[3].setText("claude-sonnet")
        click(TestApp.dialog(), "保存并启用")
        TestApp.tab(c.value, Tab.Home)
        send("hi")
        assertEquals("收到（claude-sonnet）：「hi」，共 2 个字。", AppState.activeMessages[1].text)
    }

    @Test
    fun badKeyOrNoProviderGivesAReadableReply() {
        c = lazyOf(home(key = "sk-wrong"))
        send("hi")
        // The HTTP status and the server's message both appear in the reply text.
        assertEquals("（请求失败：HTTP 401 无效的令牌）", AppState.activeMessages[1].text)
        AppState.setActiveProvider("account"); TestApp.idle()
        send("hi")
        // With account active and no login in this test, the reply reports that no provider is
        // usable instead of sending a request.
        assertTrue(AppState.activeMessages[3].text.startsWith("（没有可用的模型提供商"))
    }
}
