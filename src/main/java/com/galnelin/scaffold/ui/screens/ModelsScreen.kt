/*
 * Lists the model providers from AppState as cards and lets the user pick, edit, add or delete
 * them. rebuild clears the column and redraws everything from AppState.providers; it runs once at
 * construction and again from an AppState listener, so calls such as setActiveProvider or
 * deleteProvider redraw the list. showEditor opens a dialog of text fields for one Provider and,
 * on save, passes a copy with the edited fields to upsertProvider and makes it active. The
 * provider whose id is "account" is handled apart from the rest: it gets no delete control, and
 * only its model name can be edited.
 */
package com.galnelin.scaffold.ui.screens

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.Provider
import com.galnelin.scaffold.ui.glass.UiKit
import com.galnelin.scaffold.ui.theme.Theme
import com.galnelin.scaffold.ui.theme.UiColors

/** 模型配置：提供商列表（含账号默认）+ 编辑对话框（名称/BaseURL/Key/模型）。点击设为当前。 */
class ModelsScreen(private val ctx: Context) : ScrollView(ctx) {

    /**
     * This is the ScrollView's single child, and all content goes into it because a ScrollView
     * accepts only one direct child.
     */
    private val col = LinearLayout(ctx)
    private val onChange: () -> Unit = { rebuild() }

    init {
        col.orientation = LinearLayout.VERTICAL
        col.setPadding(dp(16f), dp(16f), dp(16f), dp(16f))
        addView(col)
        rebuild()
        AppState.addListener(onChange)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        AppState.removeListener(onChange)
    }

    /**
     * Because the AppState listener calls this, it rebuilds from scratch, so any row it does not
     * recreate disappears on the next state change.
     */
    private fun rebuild() {
        col.removeAllViews()
        col.addView(UiKit.text(ctx, "模型配置", 20f, UiColors.TXT, true))
        col.addView(UiKit.spacer(ctx, 6f))
        col.addView(
            UiKit.text(ctx, "填入各提供商的 API 密钥即可使用其模型。", 12f, UiColors.TXT_FAINT)
        )
        col.addView(UiKit.spacer(ctx, 12f))

        for (p in AppState.providers) {
            // A card is highlighted only when its id equals activeProviderId; if that id matches
            // no provider, every card uses the plain style.
            val on = p.id == AppState.activeProviderId
            val cardRow = UiKit.row(ctx).apply {
                background = UiKit.rounded(
                    if (on) Theme.alpha(0.12f) else Color.argb(0x14, 0xFF, 0xFF, 0xFF),
                    dp(14f),
                    if (on) Theme.alpha(0.4f) else UiColors.LINE_SOFT,
                    dp(1f),
                )
                setPadding(dp(14f), dp(14f), dp(14f), dp(14f))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    bottomMargin = dp(10f)
                }
                isClickable = true
                // Tapping the card body only switches the active provider; the highlight moves
                // when the listener's rebuild redraws the list.
                setOnClickListener { AppState.setActiveProvider(p.id) }
            }
            val c = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            c.addView(UiKit.text(ctx, p.name, 14f, UiColors.TXT, true))
            // For example, a custom provider with a blank model reads "未指定模型 · 自定义", and a
            // non-custom provider with model m reads "m · 账号".
            val modelLabel = p.model.ifBlank { "未指定模型" }
            val suffix = if (p.custom) " · 自定义" else " · 账号"
            c.addView(UiKit.text(ctx, "$modelLabel$suffix", 11.5f, UiColors.TXT_FAINT))
            // Width 0 with weight 1 lets the name column fill the space left after the 编辑 and ✕
            // labels.
            cardRow.addView(c, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

            cardRow.addView(
                UiKit.text(ctx, "编辑", 12f, Theme.color).apply {
                    setPadding(dp(8f), dp(6f), dp(8f), dp(6f))
                    isClickable = true
                    setOnClickListener { showEditor(p) }
                }
            )
            // The "account" provider never gets a delete control; any other provider is removed at
            // once on tap, with no confirmation step.
            if (p.id != "account") {
                cardRow.addView(
                    UiKit.text(ctx, "✕", 13f, UiColors.TXT_FAINT).apply {
                        setPadding(dp(8f), dp(6f), 0, dp(6f))
                        isClickable = true
                        setOnClickListener { AppState.deleteProvider(p.id) }
                    }
                )
            }
            col.addView(cardRow)
        }

        col.addView(UiKit.spacer(ctx, 4f))
        col.addView(
            UiKit.text(ctx, "＋ 添加模型提供商", 13.5f, Theme.color).apply {
                background = UiKit.rounded(Color.argb(0x14, 0xFF, 0xFF, 0xFF), dp(12f), UiColors.LINE_SOFT, dp(1f))
                setPadding(0, dp(14f), 0, dp(14f))
                gravity = Gravity.CENTER
                isClickable = true
                // The new provider exists only inside the dialog until it is saved, and cancelling
                // drops it. Its id is "p" plus the current millisecond count, so 12345 gives
                // "p12345", and any fields not passed here take the Provider constructor's
                // defaults.
                setOnClickListener {
                    showEditor(
                        Provider(
                            id = "p${System.currentTimeMillis()}",
                            name = "我的中转",
                            apiKey = "",
                            custom = true,
                        )
                    )
                }
            }
        )
        col.addView(UiKit.spacer(ctx, 20f))
    }

    private fun showEditor(p: Provider) {
        // The editor checks the id, not p.custom, so only the provider with id "account" gets the
        // restricted form.
        val isAccount = p.id == "account"
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20f), dp(20f), dp(20f), dp(20f))
        }
        // The dialog is created before its contents are filled so that the button handlers below
        // can capture it and dismiss it.
        val dialog = Dialog(ctx).apply {
            setContentView(box)
            window?.setBackgroundDrawable(UiKit.rounded(UiColors.PANEL_SOLID, dp(16f)))
        }
        box.addView(
            UiKit.text(
                ctx,
                if (isAccount) "账号提供商" else "编辑提供商",
                17f,
                UiColors.TXT,
                true,
            )
        )
        box.addView(UiKit.spacer(ctx, 12f))

        // 账号提供商只允许修改模型名称
        val name = edit("名称", p.name, !isAccount)
        val url = edit("Base URL", p.baseUrl, !isAccount)
        val key = edit("API Key", p.apiKey, !isAccount)
        // Model is always editable. For the account provider the other three fields are disabled
        // but still show their values, and saving writes those values back with the name and URL
        // trimmed.
        val model = edit("模型名称", p.model, true)
        box.addView(name); box.addView(spacer(8f))
        box.addView(url); box.addView(spacer(8f))
        box.addView(key); box.addView(spacer(8f))
        box.addView(model); box.addView(spacer(14f))

        box.addView(UiKit.row(ctx).apply {
            addView(
                UiKit.text(ctx, "取消", 13f, UiColors.TXT_DIM).apply {
                    setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
                    isClickable = true
                    setOnClickListener { dialog.dismiss() }
                }
            )
            addView(
                UiKit.text(ctx, "保存并启用", 13f, Color.parseColor("#04101E"), true).apply {
                    background = UiKit.rounded(Theme.color, dp(10f))
                    setPadding(dp(16f), dp(10f), dp(16f), dp(10f))
                    isClickable = true
                    setOnClickListener {
                        // copy keeps p's id and custom flag, so the record handed to
                        // upsertProvider carries either the id of the card it came from or the
                        // newly generated one. The name, URL and model are trimmed, but the API
                        // key is stored exactly as typed.
                        AppState.upsertProvider(
                            p.copy(
                                name = name.text.toString().trim(),
                                baseUrl = url.text.toString().trim(),
                                apiKey = key.text.toString(),
                                model = model.text.toString().trim(),
                            )
                        )
                        // Saving always makes the edited provider the active one, even when
                        // another provider was active before.
                        AppState.setActiveProvider(p.id)
                        dialog.dismiss()
                    }
                }
            )
        })
        dialog.show()
    }

    /**
     * Builds one form field; enabled=false leaves the value visible but stops it from being
     * edited.
     */
    private fun edit(hint: String, value: String, enabled: Boolean): EditText =
        EditText(ctx).apply {
            setHint(hint); setText(value); isEnabled = enabled
            setHintTextColor(UiColors.TXT_FAINT); setTextColor(UiColors.TXT)
            background = UiKit.rounded(Color.argb(0x14, 0xFF, 0xFF, 0xFF), dp(10f), UiColors.LINE_SOFT, dp(1f))
            setPadding(dp(10f), dp(9f), dp(10f), dp(9f))
        }

    /**
     * Adds a vertical gap of h dp between the form fields.
     */
    private fun spacer(h: Float) = View(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(0, dp(h))
    }

    /**
     * Converts dp to pixels through UiKit, using this screen's context.
     */
    private fun dp(v: Float) = UiKit.dp(ctx, v)
}
