/*
 * Builds the same settings page with Android views: a ScrollView holding one column that rebuild
 * clears and refills from AppState.settings. The screen registers onChange as an AppState listener
 * in init and removes it on detach. Every AppState notification therefore redraws the whole page
 * from current state instead of patching single views. Handlers pass a modified copy of the
 * settings snapshot to update, which writes it to AppState. Switch rows and radio rows share
 * optionRow, which sets a CompoundButton's initial state and then wires it to a callback.
 */
package com.galnelin.scaffold.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Switch
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.ApprovalPolicy
import com.galnelin.scaffold.data.SandboxMode
import com.galnelin.scaffold.data.Settings
import com.galnelin.scaffold.root.SuBridge
import com.galnelin.scaffold.ui.glass.GlassFactory
import com.galnelin.scaffold.ui.glass.UiKit
import com.galnelin.scaffold.ui.theme.Theme
import com.galnelin.scaffold.ui.theme.UiColors

/** 设置：主题色、外观、默认访问模式、审批、Root 权限、会话记录与关于。每项改动立即写回 AppState.settings。 */
@SuppressLint("ViewConstructor")
class SettingsScreen(private val ctx: Context) : ScrollView(ctx) {

    /**
     * This column is the ScrollView's single child; rebuild empties and refills it instead of
     * replacing it.
     */
    private val col = UiKit.col(ctx).apply { setPadding(dp(16f), dp(16f), dp(16f), dp(16f)) }
    /**
     * Held in a field so that addListener and removeListener receive the same function reference;
     * a new lambda at removal would not match the registered one.
     */
    private val onChange: () -> Unit = { rebuild() }

    init {
        addView(col)
        rebuild()
        AppState.addListener(onChange)
        // Probe for root only once, after the first drawing; the result is cached in AppState and
        // the listener redraws.
        if (AppState.suDetected == null) {
            // The probe runs off the calling thread. The notifyChanged call afterwards is what
            // fires onChange, so the root section switches from the checking text to the result.
            Thread { AppState.suDetected = SuBridge.suAvailable(); AppState.notifyChanged() }.start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregistering stops a detached screen from being rebuilt by later AppState changes.
        AppState.removeListener(onChange)
    }

    private fun rebuild() {
        col.removeAllViews()
        // Every handler below copies from this one snapshot, so each change keeps the other fields
        // as they were when the page was last built.
        val s = AppState.settings
        col.addView(UiKit.text(ctx, "设置", 20f, UiColors.TXT, true))
        col.addView(UiKit.spacer(ctx, 14f))

        col.addView(GlassFactory.section(ctx, "主题色") {
            val row = UiKit.row(ctx)
            for (t in Theme.PRESETS) {
                // Selection is decided by id: the thick white ring marks the stored accentId.
                val selected = s.accentId == t.id
                val item = UiKit.col(ctx).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    isClickable = true
                    // The stored id comes first, so the page that Theme.select rebuilds shows it.
                    setOnClickListener { update(s.copy(accentId = t.id)); Theme.select(t) }
                }
                item.addView(View(ctx).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL; setColor(t.color)
                        setStroke(dp(if (selected) 3f else 1f), if (selected) Color.WHITE else UiColors.LINE_SOFT)
                    }
                }, LinearLayout.LayoutParams(dp(32f), dp(32f)))
                item.addView(UiKit.spacer(ctx, 4f))
                item.addView(UiKit.text(ctx, t.label, 10f, UiColors.TXT_FAINT))
                // Width 0 with weight 1f splits the row evenly among the presets; with five
                // presets, each one gets a fifth of the width.
                row.addView(item, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
            addView(row)
        })

        col.addView(GlassFactory.section(ctx, "外观") {
            addView(switchRow("液态玻璃效果", "iOS 26 风格折射与色散", s.liquidGlass) { update(s.copy(liquidGlass = it)) })
            addView(UiKit.spacer(ctx, 8f))
            addView(switchRow("流式输出", "逐字返回回答", s.stream) { update(s.copy(stream = it)) })
        })

        col.addView(GlassFactory.section(ctx, "默认访问模式") {
            for (m in SandboxMode.entries) {
                // The radio buttons are not in a RadioGroup, so which row shows as checked comes
                // from s.sandbox == m when the page is built, not from the buttons unchecking each
                // other.
                addView(choiceRow(m.label, m.desc, s.sandbox == m) { update(s.copy(sandbox = m)) })
            }
        })

        col.addView(GlassFactory.section(ctx, "审批") {
            for (p in ApprovalPolicy.entries) {
                addView(choiceRow(p.label, null, s.approval == p) { update(s.copy(approval = p)) })
            }
        })

        col.addView(GlassFactory.section(ctx, "Root 权限") {
            // Read from AppState directly at each rebuild, so a page drawn before the probe
            // finishes shows the checking text.
            when (AppState.suDetected) {
                true -> addView(
                    switchRow("以 root 权限运行命令", "首次使用由 KernelSU / Magisk 弹窗授权。", s.useRoot) {
                        update(s.copy(useRoot = it))
                    }
                )
                false -> {
                    addView(UiKit.text(ctx, "未获得 root 权限", 13.5f, UiColors.TXT_FAINT))
                    addView(UiKit.spacer(ctx, 3f))
                    addView(UiKit.text(ctx, "本机未检测到 KernelSU / Magisk，或系统未授予 root。", 11.5f, UiColors.TXT_FAINT))
                }
                null -> addView(UiKit.text(ctx, "正在检测 root 权限…", 13f, UiColors.TXT_FAINT))
            }
        })

        col.addView(GlassFactory.section(ctx, "会话记录") {
            addView(UiKit.text(ctx, "会话保存在当前 app 私有目录。未加入自动备份规则，也不会默认在日志中记录 API Key。",
                12f, UiColors.TXT_FAINT))
        })

        col.addView(GlassFactory.section(ctx, "关于") {
            addView(UiKit.text(ctx, "Scaffold · 手机端的 Vibe Coding CLI Agent\nLLM 客户端：用户自配 OpenAI 兼容 API。",
                12.5f, UiColors.TXT_FAINT))
        })

        col.addView(UiKit.text(ctx, "注意：命令执行不是系统级隔离；本地应用不等于离线模型，推理请求会发送到你配置的 API。",
            11.5f, UiColors.TXT_FAINT))
        col.addView(UiKit.spacer(ctx, 20f))
    }

    /** Written through on every change; there is no separate save step. */
    private fun update(new: Settings) = AppState.updateSettings(new)

    private fun switchRow(title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) =
        optionRow(Switch(ctx), title, desc, checked, onChange)

    private fun choiceRow(title: String, desc: String?, checked: Boolean, onPick: () -> Unit) =
        optionRow(RadioButton(ctx), title, desc, checked) { if (it) onPick() }

    private fun optionRow(
        button: CompoundButton, title: String, desc: String?, checked: Boolean, onChange: (Boolean) -> Unit,
    ): LinearLayout {
        val row = UiKit.row(ctx)
        // The initial state is set before the listener is attached, so building the row does not
        // call onChange and write the unchanged value back.
        button.isChecked = checked
        button.setOnCheckedChangeListener { _, v -> onChange(v) }
        row.addView(button)
        row.addView(UiKit.spacer(ctx, 0f, 12f))
        val text = UiKit.col(ctx)
        text.addView(UiKit.text(ctx, title, 14f, UiColors.TXT_DIM))
        // A null description, as with approval policies, leaves the column holding the title
        // alone.
        desc?.let { text.addView(UiKit.text(ctx, it, 11.5f, UiColors.TXT_FAINT)) }
        // The text column takes the width left over after the button and the gap.
        row.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        return row
    }

    private fun dp(v: Float) = UiKit.dp(ctx, v)
}
