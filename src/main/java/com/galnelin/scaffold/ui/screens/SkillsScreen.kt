/*
 * Builds a scrolling screen of three panels: one shows and edits AppState's memory list, one shows
 * and edits its skill list, and one offers fixed links to open in a browser. rebuild() is the only
 * path that draws the screen. It empties the inner column and recreates every view from the
 * current AppState lists, and runs at construction, after each add or delete tap, and on AppState
 * changes while the listener is registered. section() wraps each panel in a titled card.
 */
package com.galnelin.scaffold.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.ui.glass.UiKit
import com.galnelin.scaffold.ui.theme.Theme
import com.galnelin.scaffold.ui.theme.UiColors

/** Memory & Skills screen: memory, skills and recommended skill repository panels. */
@SuppressLint("ViewConstructor")
class SkillsScreen(private val ctx: Context) : ScrollView(ctx) {

    /**
     * The ScrollView's single child; rebuild empties and refills this column rather than the
     * scroll view itself.
     */
    private val col = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16f), dp(16f), dp(16f), dp(16f))
    }

    /**
     * Kept in a field so the very same lambda object goes to addListener and removeListener; a
     * fresh lambda at detach would not match the registered one.
     */
    private val onChange: () -> Unit = { rebuild() }

    /**
     * Fixed name-to-link pairs shown in this order by the third panel; nothing here is read from
     * or written to AppState.
     */
    private val recommended = listOf(
        "Anthropic 官方技能库" to "https://github.com/anthropics/skills",
        "SkillsMP 市场" to "https://skillsmp.com",
        "Claude 技能合集" to "https://github.com/anthropics/skills/tree/main/skills",
    )

    init {
        addView(col)
        rebuild()
        // Every AppState change redraws the whole screen while it is in the window; leaving the
        // window takes the listener off AppState. The click handlers below also call
        // rebuild() themselves right after changing the lists.
        AppState.addListener(onChange)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        AppState.removeListener(onChange)
    }

    /**
     * Each call starts from scratch, so the previous views, click handlers and EditText contents
     * are discarded; text typed but not yet added is lost whenever this runs.
     */
    private fun rebuild() {
        col.removeAllViews()
        col.addView(UiKit.text(ctx, "记忆与技能", 20f, UiColors.TXT, true))
        col.addView(UiKit.spacer(ctx, 12f))

        // --- Memory panel ---
        col.addView(section("记忆") {
            val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            box.addView(UiKit.text(ctx, "跨对话保留的笔记，每次新对话都会读进上下文。",
                12f, UiColors.TXT_FAINT, false))
            box.addView(UiKit.spacer(ctx, 8f))
            if (AppState.memories.isEmpty()) {
                box.addView(UiKit.text(ctx, "还没有记忆", 13f, UiColors.TXT_FAINT, false))
            } else {
                // Each memory is a pair of kind and text; only the kind "project" gets the project
                // tag, and every other kind, including the "user" written below, gets the user
                // tag.
                for ((kind, text) in AppState.memories) {
                    val row = UiKit.row(ctx)
                    row.addView(UiKit.tag(ctx, if (kind == "project") "项目" else "用户"))
                    row.addView(UiKit.spacer(ctx, 0f, 8f))
                    // Zero width with weight 1 gives the text all the room left in the row,
                    // pushing the ✕ to the right edge.
                    row.addView(UiKit.text(ctx, text, 13f, UiColors.TXT_DIM, false),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    val del = UiKit.text(ctx, "✕", 13f, UiColors.TXT_FAINT, false).apply {
                        isClickable = true
                        setOnClickListener {
                            // Deletes by text, not by position, so every memory with this exact
                            // text is removed at once, whatever its kind; a project note and a
                            // user note with the same words go together.
                            AppState.memories.removeAll { it.second == text }; rebuild()
                        }
                    }
                    row.addView(del)
                    box.addView(row)
                }
            }
            box.addView(UiKit.spacer(ctx, 8f))
            // Add memory input
            val add = UiKit.row(ctx)
            val input = EditText(ctx).apply {
                hint = "例如：回答用中文"
                setHintTextColor(UiColors.TXT_FAINT)
                setTextColor(UiColors.TXT)
                background = UiKit.rounded(Color.argb(0x14, 0xFF, 0xFF, 0xFF), dp(10f),
                    UiColors.LINE_SOFT, dp(1f))
                setPadding(dp(10f), dp(8f), dp(10f), dp(8f))
            }
            add.addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val addBtn = UiKit.text(ctx, "添加", 13f, Theme.color, false).apply {
                setPadding(dp(12f), dp(8f), dp(8f), dp(8f))
                isClickable = true
                setOnClickListener {
                    // isNotBlank rejects empty or whitespace-only input, so the trimmed value
                    // stored is never empty; "  hi " is saved as "hi".
                    if (input.text.isNotBlank()) {
                        // New memories are always stored with kind "user"; this screen has no way
                        // to add a project memory.
                        AppState.memories.add("user" to input.text.toString().trim()); rebuild()
                    }
                }
            }
            add.addView(addBtn)
            box.addView(add)
            box
        })

        col.addView(UiKit.spacer(ctx, 12f))

        // --- Skills panel ---
        col.addView(section("技能") {
            val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            box.addView(UiKit.text(ctx, "Agent Skills 是描述「某类任务怎么做」的说明包。",
                12f, UiColors.TXT_FAINT, false))
            box.addView(UiKit.spacer(ctx, 8f))
            if (AppState.skills.isEmpty()) {
                box.addView(UiKit.text(ctx, "还没有安装技能", 13f, UiColors.TXT_FAINT, false))
            } else {
                for (s in AppState.skills) {
                    val row = UiKit.row(ctx)
                    row.addView(UiKit.tag(ctx, s))
                    row.addView(UiKit.spacer(ctx, 0f, 8f))
                    // Here the ✕ carries the weight, so it fills the row's width after the tag and
                    // that whole stretch is tappable.
                    row.addView(UiKit.text(ctx, "✕", 13f, UiColors.TXT_FAINT, false).apply {
                        isClickable = true
                        setOnClickListener { AppState.skills.remove(s); rebuild() }
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    box.addView(row)
                }
            }
            box.addView(UiKit.spacer(ctx, 8f))
            val add = UiKit.row(ctx)
            val input = EditText(ctx).apply {
                hint = "粘贴 GitHub 技能地址"
                setHintTextColor(UiColors.TXT_FAINT)
                setTextColor(UiColors.TXT)
                background = UiKit.rounded(Color.argb(0x14, 0xFF, 0xFF, 0xFF), dp(10f),
                    UiColors.LINE_SOFT, dp(1f))
                setPadding(dp(10f), dp(8f), dp(10f), dp(8f))
            }
            add.addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val addBtn = UiKit.text(ctx, "安装", 13f, Theme.color, false).apply {
                setPadding(dp(12f), dp(8f), dp(8f), dp(8f))
                isClickable = true
                setOnClickListener {
                    if (input.text.isNotBlank()) {
                        // Only the trimmed text is stored; nothing is fetched or checked here, so
                        // any non-blank string becomes a skill entry.
                        AppState.skills.add(input.text.toString().trim()); rebuild()
                    }
                }
            }
            add.addView(addBtn)
            box.addView(add)
            box
        })

        col.addView(UiKit.spacer(ctx, 12f))

        // --- Recommended Skills panel ---
        col.addView(section("推荐技能仓库") {
            val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            box.addView(UiKit.text(ctx, "点击条目用浏览器打开，查看后把地址粘到上面安装。",
                12f, UiColors.TXT_FAINT, false))
            box.addView(UiKit.spacer(ctx, 8f))
            for ((name, url) in recommended) {
                val row = UiKit.row(ctx).apply {
                    background = UiKit.rounded(Color.argb(0x14, 0xFF, 0xFF, 0xFF), dp(12f),
                        UiColors.LINE_SOFT, dp(1f))
                    setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
                    // Set on the row itself so that box.addView(row) uses them and the bottom
                    // margin spaces the cards apart.
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8f) }
                    isClickable = true
                    setOnClickListener {
                        // Any exception from starting the activity, such as no app able to view
                        // the link, is caught and dropped, so the tap does nothing.
                        runCatching {
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            // ctx may not be an Activity, and starting an activity from a
                            // non-Activity context requires the new-task flag.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            ctx.startActivity(i)
                        }
                    }
                }
                // This local col shadows the screen's col field; inside the loop it is the card's
                // two-line name and link column.
                val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                col.addView(UiKit.text(ctx, name, 13.5f, UiColors.TXT, true))
                col.addView(UiKit.text(ctx, url, 11f, UiColors.TXT_FAINT, false))
                row.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(UiKit.text(ctx, "打开 ↗", 12f, Theme.color, false))
                box.addView(row)
            }
            box
        })
    }

    /**
     * A blank title skips both the heading and its spacer. content runs once per call, so every
     * rebuild gets fresh panel views.
     */
    private fun section(title: String, content: () -> LinearLayout): LinearLayout {
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = UiKit.panelBg(ctx, 16f)
            setPadding(dp(16f), dp(16f), dp(16f), dp(16f))
        }
        if (title.isNotBlank()) {
            box.addView(UiKit.text(ctx, title, 15f, UiColors.TXT, true))
            box.addView(UiKit.spacer(ctx, 10f))
        }
        box.addView(content())
        return box
    }

    /**
     * Passes this screen's context to UiKit.dp; the result is used wherever the framework takes
     * pixel sizes, such as padding, radii and margins.
     */
    private fun dp(v: Float) = UiKit.dp(ctx, v)
}
