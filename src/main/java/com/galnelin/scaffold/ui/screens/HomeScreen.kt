/*
 * Builds the chat home page as a vertical stack of a header, a scrolling message list and a
 * composer, and keeps the list in step with AppState. The constructor fills the list through
 * refresh and registers refresh as an AppState listener until the screen leaves the window, so
 * every state change redraws the header and all rows from activeMessages. Suggestion cards on an
 * empty chat call send, which writes the user message and, from a worker thread, the GoAgent
 * reply into AppState, and those writes trigger the redraw.
 */
package com.galnelin.scaffold.ui.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.ChatMessage
import com.galnelin.scaffold.data.Role
import com.galnelin.scaffold.go.GoAgent
import com.galnelin.scaffold.ui.glass.UiKit
import com.galnelin.scaffold.ui.theme.Theme
import com.galnelin.scaffold.ui.theme.UiColors

/** 主页：标题栏 + 消息列表（无消息时显示快捷建议卡片）+ 输入栏。 */
class HomeScreen(private val ctx: Context) : LinearLayout(ctx) {

    /**
     * Holds only the rows produced by refresh; it is emptied and refilled on every call, so any
     * view added here from elsewhere is lost on the next state change.
     */
    private val messagesBox = LinearLayout(ctx)
    private val scroll = ScrollView(ctx)
    private val onChange: () -> Unit = { refresh() }

    init {
        orientation = VERTICAL
        addView(buildHeader())

        scroll.isFillViewport = true
        messagesBox.orientation = VERTICAL
        messagesBox.setPadding(dp(16f), dp(12f), dp(16f), dp(12f))
        scroll.addView(messagesBox)
        // Height 0 with weight 1 makes the scroll area take whatever space the header and composer
        // leave, which keeps the composer at the bottom.
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        addView(ChatComposerView(ctx))
        // The first fill runs before the listener is registered, so the screen shows the current
        // state without waiting for a change.
        refresh()
        AppState.addListener(onChange)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        AppState.removeListener(onChange)
    }

    private fun buildHeader(): LinearLayout {
        val bar = UiKit.col(ctx).apply {
            setPadding(dp(16f), dp(14f), dp(16f), dp(10f))
        }
        val session = AppState.activeSession
        bar.addView(UiKit.text(ctx, session?.title ?: "新对话", 16f, UiColors.TXT, true))
        // With no active provider the label is empty, and a provider whose model is blank shows
        // 未指定模型; for example, three messages and a blank model give "3 条消息 · 未指定模型".
        val modelName = AppState.activeProvider?.model?.ifBlank { "未指定模型" } ?: ""
        bar.addView(
            UiKit.text(
                ctx,
                "${AppState.activeMessages.size} 条消息 · $modelName",
                11f,
                UiColors.TXT_FAINT,
            )
        )
        return bar
    }

    private fun refresh() {
        // This is a full rebuild rather than a diff, so every AppState change creates one view per
        // message, and a new header with the current title, count and model.
        removeViewAt(0)
        addView(buildHeader(), 0)
        messagesBox.removeAllViews()
        val msgs = AppState.activeMessages
        if (msgs.isEmpty()) {
            messagesBox.addView(buildStart())
        } else {
            msgs.forEach { messagesBox.addView(bubble(it)) }
        }
        // The scroll is posted so it runs after the new children are laid out; calling fullScroll
        // at once would use the old content height.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun buildStart(): LinearLayout {
        val col = UiKit.col(ctx).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(40f), 0, 0)
        }
        col.addView(UiKit.text(ctx, "GalneLin", 30f, Theme.color, true))
        col.addView(UiKit.spacer(ctx, 12f))
        col.addView(UiKit.text(ctx, "今天想让哈基猫做点什么？", 17f, UiColors.TXT, true))
        col.addView(UiKit.spacer(ctx, 6f))
        val hint = UiKit.text(ctx, "说人话就行，它会自己判断要不要翻文件、跑命令。", 12.5f, UiColors.TXT_DIM)
        hint.gravity = Gravity.CENTER
        col.addView(hint)
        col.addView(UiKit.spacer(ctx, 18f))

        // 每张卡片：标题 + 预设提示语，点击后直接发送该提示语
        val cards = listOf(
            "看看这台机器" to "用 system_info 看看我当前的系统与架构",
            "读一个文件" to "读取工作区里的一个文件并总结它的内容",
            "写点代码" to "用 Go 写一个并发安全的 LRU 缓存，带单元测试",
            "解释报错" to "把这段报错贴给你，帮我定位根因并给出修复方案",
        )
        // Tapping a card sends its full prompt text, not its title, so the preset prompt becomes
        // the first message of the chat.
        cards.forEach { (t, text) ->
            val card = UiKit.row(ctx).apply {
                background = UiKit.panelBg(ctx, 14f)
                setPadding(dp(14f), dp(12f), dp(14f), dp(12f))
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = dp(8f)
                }
                isClickable = true
                setOnClickListener { send(text) }
            }
            val col2 = UiKit.col(ctx)
            col2.addView(UiKit.text(ctx, t, 14f, UiColors.TXT, true))
            col2.addView(UiKit.text(ctx, text, 12f, UiColors.TXT_FAINT))
            card.addView(col2, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            card.addView(UiKit.text(ctx, "用这个", 12f, Theme.color))
            col.addView(card)
        }
        return col
    }

    private fun bubble(m: ChatMessage): LinearLayout {
        val out = UiKit.row(ctx).apply {
            gravity = if (m.role == Role.User) Gravity.END else Gravity.START
        }
        val bubbleCol = UiKit.col(ctx).apply {
            background = UiKit.rounded(
                if (m.role == Role.User) Theme.alpha(0.16f) else UiColors.PANEL,
                dp(14f),
                UiColors.LINE_SOFT,
                dp(1f),
            )
            setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
        }
        // Only non-user bubbles get a sender label: System messages are labelled 系统 in faint text,
        // and every other non-user role is labelled GalneLin in the theme color.
        if (m.role != Role.User) {
            bubbleCol.addView(
                UiKit.text(
                    ctx,
                    if (m.role == Role.System) "系统" else "GalneLin",
                    11f,
                    if (m.role == Role.System) UiColors.TXT_FAINT else Theme.color,
                    true,
                )
            )
        }
        bubbleCol.addView(
            UiKit.text(ctx, m.text, 14f, if (m.role == Role.User) UiColors.TXT else UiColors.TXT_DIM)
        )
        out.addView(bubbleCol)
        out.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(8f)
        }
        return out
    }

    private fun send(text: String) {
        // The input is trimmed first, so whitespace-only text adds nothing, and the trimmed text
        // is what gets both stored and sent.
        val t = text.trim()
        if (t.isEmpty()) return
        // The user message is stored before the agent is asked, so listeners can draw it before
        // the reply exists.
        AppState.addMessage(ChatMessage(role = Role.User, text = t))
        // 在后台线程调用 Go 引擎，回到主线程把回复作为助手消息写回
        Thread {
            val reply = GoAgent.ask(t)
            // This second addMessage means each send writes to AppState twice, once for the
            // question and once for the reply.
            Handler(Looper.getMainLooper()).post {
                AppState.addMessage(ChatMessage(role = Role.Assistant, text = reply))
            }
        }.start()
    }

    /**
     * Converts dp to pixels through UiKit, using this screen's context.
     */
    private fun dp(v: Float) = UiKit.dp(ctx, v)
}
