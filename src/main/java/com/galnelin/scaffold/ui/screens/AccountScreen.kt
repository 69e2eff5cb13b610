/*
 * Builds the account screen from plain Android views: a ScrollView holding one column that
 * rebuild() clears and refills from AppState and from the screen's own fields. The screen
 * registers onChange with AppState at construction, so each AppState notification triggers
 * rebuild, and it unregisters on detach. Account actions call AccountApi with callbacks that
 * update AppState or error and then rebuild or notify. A successful login leads to refreshTokens,
 * which fetches the full key of the first enabled token, points the account provider at the active
 * node's relay and loads that key's models. Top-up opens a Dialog, and the confirmed amount is
 * sent in quota units, 500000 per dollar.
 */
package com.galnelin.scaffold.ui.screens

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.galnelin.scaffold.data.AccountApi
import com.galnelin.scaffold.data.ApiToken
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.ui.glass.GlassFactory
import com.galnelin.scaffold.ui.glass.UiKit
import com.galnelin.scaffold.ui.theme.Theme
import com.galnelin.scaffold.ui.theme.UiColors

/**
 * 账号与余额：节点切换、登录、余额与充值、API 密钥和可用模型。
 */
@SuppressLint("ViewConstructor")
class AccountScreen(private val ctx: Context) : ScrollView(ctx) {

    /**
     * The only direct child of the ScrollView; every rebuild works inside it.
     */
    private val col = UiKit.col(ctx).apply { setPadding(dp(16f), dp(16f), dp(16f), dp(16f)) }
    /**
     * Stored once so that removeListener receives the same lambda instance that addListener
     * registered.
     */
    private val onChange: () -> Unit = { rebuild() }

    // Kept across rebuilds, so typed text survives an AppState change.
    private var username = ""
    private var password = ""
    /**
     * True from the login tap until the login callback arrives.
     */
    private var busy = false
    /**
     * Shown below the node section when non-blank; set by a login failure or fail(), and cleared
     * at the start of each login.
     */
    private var error = ""

    /**
     * The column is added and filled before the listener is registered, so the first notification
     * finds a built screen.
     */
    init {
        addView(col)
        rebuild()
        AppState.addListener(onChange)
    }

    /**
     * Without this, a detached screen would keep rebuilding on every later AppState change.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        AppState.removeListener(onChange)
    }

    /**
     * Rebuilds every view from scratch. The input fields are recreated with the stored username
     * and password, which is why those values live in fields.
     */
    private fun rebuild() {
        col.removeAllViews()
        col.addView(UiKit.text(ctx, "账号与余额", 20f, UiColors.TXT, true))
        col.addView(UiKit.spacer(ctx, 6f))
        col.addView(UiKit.text(ctx,
            "登录示例云 API 账号后，应用会自动获取专属密钥并指向账号的中转地址。不登录也可在「模型配置」里手动配置。",
            12f, UiColors.TXT_FAINT))
        col.addView(UiKit.spacer(ctx, 14f))

        // 节点选择（线路切换）：切换只改请求入口。
        col.addView(GlassFactory.section(ctx, "接入节点") {
            addView(UiKit.text(ctx, "两个域名指向同一套后端与同一个账号，切换只改请求入口。", 12f, UiColors.TXT_FAINT))
            addView(UiKit.spacer(ctx, 8f))
            for (node in AppState.nodes) {
                val on = node.id == AppState.activeNodeId
                val row = UiKit.row(ctx).apply {
                    // The active node gets an accent fill and border; the others get a faint white
                    // fill and a soft border.
                    background = UiKit.rounded(
                        if (on) Theme.alpha(0.12f) else Color.argb(0x14, 0xFF, 0xFF, 0xFF), dp(12f),
                        if (on) Theme.alpha(0.4f) else UiColors.LINE_SOFT, dp(1f),
                    )
                    setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4f); bottomMargin = dp(4f) }
                    isClickable = true
                    // The node is set before switchNode runs, so pointAccountProvider reads the
                    // new active node's baseUrl.
                    setOnClickListener { AppState.setActiveNode(node.id); switchNode() }
                }
                val c = UiKit.col(ctx)
                c.addView(UiKit.text(ctx, node.name, 13.5f, UiColors.TXT, true))
                c.addView(UiKit.text(ctx, node.baseUrl, 11f, UiColors.TXT_FAINT))
                // Weight 1 gives the name column the remaining width and pushes the "当前" label to
                // the row's end.
                row.addView(c, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                if (on) row.addView(UiKit.text(ctx, "当前", 11.5f, Theme.color))
                addView(row)
            }
        })

        if (error.isNotBlank()) {
            col.addView(UiKit.text(ctx, error, 12.5f, UiColors.ERR))
            col.addView(UiKit.spacer(ctx, 14f))
        }

        val account = AppState.account
        if (account == null) {
            col.addView(GlassFactory.section(ctx, "登录") {
                addView(field("用户名", username) { username = it })
                addView(UiKit.spacer(ctx, 8f))
                addView(field("密码", password) { password = it })
                addView(UiKit.spacer(ctx, 12f))
                addView(button(if (busy) "登录中…" else "登录", true) {
                    // While busy, or with a blank field, the tap sends nothing.
                    if (!busy && username.isNotBlank() && password.isNotBlank()) {
                        busy = true; error = ""
                        // Rebuilding before the request makes the button show "登录中…" while the
                        // login runs.
                        rebuild()
                        // Only the username is trimmed; spaces in a password are significant.
                        accountLogin(username.trim(), password)
                    }
                })
            })
            // When logged out, the screen ends after the login section, and the balance, key and
            // model sections are not built.
            return
        }

        col.addView(GlassFactory.section(ctx, "") {
            val row = UiKit.row(ctx)
            val name = account.displayName.ifBlank { account.username }
            // The avatar is the name's first character, uppercased. A 22dp radius on the 44dp box
            // draws a circle.
            row.addView(UiKit.text(ctx, name.take(1).uppercase(), 18f, Theme.color, true).apply {
                gravity = Gravity.CENTER
                background = UiKit.rounded(Theme.alpha(0.18f), dp(22f))
            }, LinearLayout.LayoutParams(dp(44f), dp(44f)))
            row.addView(UiKit.spacer(ctx, 0f, 12f))
            val who = UiKit.col(ctx)
            val line = UiKit.row(ctx)
            line.addView(UiKit.text(ctx, name, 15f, UiColors.TXT, true))
            if (account.isAdmin) { line.addView(UiKit.spacer(ctx, 0f, 6f)); line.addView(UiKit.tag(ctx, "管理员")) }
            who.addView(line)
            who.addView(UiKit.text(ctx, "@${account.username}", 12f, UiColors.TXT_FAINT))
            row.addView(who, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(button("退出", false) {
                // The tokens are dropped so the next account does not see them.
                AccountApi.logout(); AppState.account = null; AppState.tokens.clear()
                // Rebuilt explicitly, so the login form appears right away.
                rebuild()
            })
            addView(row)
        })

        col.addView(GlassFactory.section(ctx, "余额") {
            // Two label and value pairs per row, laid out by stats in equal-width columns.
            addView(stats("剩余额度" to quota(account.quota), "已用额度" to quota(account.usedQuota)))
            addView(UiKit.spacer(ctx, 10f))
            addView(stats("累计请求" to account.requestCount.toString(), "默认分组" to account.group.ifBlank { "默认" }))
            addView(UiKit.spacer(ctx, 14f))
            val actions = UiKit.row(ctx)
            actions.addView(button("充值", true) { showTopUp() })
            actions.addView(UiKit.spacer(ctx, 0f, 10f))
            // Opens the active node's base URL, so the link follows node switching.
            actions.addView(button("查看流水", false) { openUrl(AppState.activeNode.baseUrl) })
            addView(actions)
        })

        col.addView(GlassFactory.section(ctx, "API 密钥") {
            if (AppState.tokens.isEmpty()) addView(UiKit.text(ctx, "该账号还没有任何 API 密钥", 13f, UiColors.TXT_FAINT))
            else AppState.tokens.forEach { addView(tokenRow(it)) }
            addView(UiKit.spacer(ctx, 8f))
            addView(UiKit.row(ctx).apply { addView(button("刷新密钥列表", false) { refreshTokens() }) })
        })

        col.addView(GlassFactory.section(ctx, "可用模型") {
            // An empty model list shows a placeholder; otherwise each model name gets its own
            // padded line.
            if (AppState.accountModels.isEmpty()) addView(UiKit.text(ctx, "该账号暂无可用模型", 13f, UiColors.TXT_FAINT))
            else AppState.accountModels.forEach {
                addView(UiKit.text(ctx, it, 12.5f, UiColors.TXT_DIM).apply { setPadding(0, dp(2f), 0, dp(2f)) })
            }
        })
        col.addView(UiKit.spacer(ctx, 16f))
    }

    // --- account actions on AccountApi's callbacks (they arrive on the main thread) ---

    private fun accountLogin(user: String, pass: String) {
        AccountApi.login(user, pass) { r ->
            busy = false
            r.onSuccess {
                AppState.account = it
                // The stored credentials are cleared only on success; after a failure the typed
                // values stay for another try.
                username = ""; password = ""
                refreshTokens()
            }.onFailure { error = it.message ?: "登录失败" }
            rebuild()
        }
    }

    /** Refetches the keys; the account provider then takes the full key of the first enabled one. */
    private fun refreshTokens() {
        AccountApi.tokens { r ->
            r.onSuccess { list ->
                AppState.tokens.clear(); AppState.tokens.addAll(list)
                // When no token has status 1, no key is fetched and the provider and model list
                // stay as they were.
                list.firstOrNull { it.status == 1 }?.let { t ->
                    AccountApi.tokenKey(t.id) { k -> k.onSuccess { useKey(it) }.onFailure { fail(it) } }
                }
                // Runs in this callback whatever happens to the key request, so the refreshed key
                // list is rebuilt through onChange.
                AppState.notifyChanged()
            }.onFailure { fail(it) }
        }
    }

    /** Points the account provider at the relay with [key] and lists that key's models. */
    private fun useKey(key: String) {
        // The provider is updated before the model request, so it keeps the new key even if
        // listing models fails.
        pointAccountProvider(key)
        AccountApi.models(key) { r ->
            r.onSuccess {
                AppState.accountModels.clear(); AppState.accountModels.addAll(it)
                AppState.notifyChanged()
            }.onFailure { fail(it) }
        }
    }

    /** The node only changes the entry point: a logged-in account's relay address follows it. */
    private fun switchNode() {
        // When logged out there is no relay to repoint. Passing null keeps the provider's current
        // key and changes only its base URL.
        if (AppState.account != null) pointAccountProvider(null)
    }

    private fun pointAccountProvider(key: String?) {
        // If no provider has the id "account", nothing changes.
        val p = AppState.providers.firstOrNull { it.id == "account" } ?: return
        // A node baseUrl of "X" gives the provider "X/v1".
        AppState.upsertProvider(p.copy(baseUrl = AppState.activeNode.baseUrl + "/v1", apiKey = key ?: p.apiKey))
    }

    private fun accountTopUp(amount: Long, sheet: Dialog) {
        // Only a success dismisses the sheet. On failure, fail() shows the error on the screen
        // behind the still-open dialog.
        AccountApi.createTopUp(amount) { r ->
            r.onSuccess { link ->
                // The sheet closes only on success; after a failure it stays open for another try.
                sheet.dismiss()
                // A blank link closes the dialog without opening anything.
                if (link.isNotBlank()) openUrl(link)
            }.onFailure { fail(it) }
        }
    }

    private fun fail(t: Throwable) {
        // Falls back to toString() when the throwable has no message, so the error line is never
        // blank.
        error = t.message ?: t.toString()
        rebuild()
    }

    private fun openUrl(url: String) {
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context, and
            // runCatching drops any failure to start it.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** 充值面板：快捷档 + 自定义金额，确认时按额度单位（每美元 500000）回传。 */
    private fun showTopUp() {
        val box = UiKit.col(ctx).apply { setPadding(dp(20f), dp(20f), dp(20f), dp(20f)) }
        val dialog = Dialog(ctx).apply {
            setContentView(box)
            window?.setBackgroundDrawable(UiKit.rounded(UiColors.PANEL_SOLID, dp(16f)))
        }
        box.addView(UiKit.text(ctx, "充值", 18f, UiColors.TXT, true))
        box.addView(UiKit.spacer(ctx, 6f))
        box.addView(UiKit.text(ctx, "选择充值金额，或输入自定义金额。", 12f, UiColors.TXT_FAINT))
        box.addView(UiKit.spacer(ctx, 12f))
        // Created before the chips because they set its text, but added to the box after them. Its
        // change callback does nothing because the value is read only at confirm.
        val amount = field("自定义金额（美元）", "") {}
        val presets = UiKit.row(ctx)
        val chips = listOf("10", "50", "100", "500").map { v ->
            button(v, false) { amount.setText(v) }.also {
                presets.addView(it); presets.addView(UiKit.spacer(ctx, 0f, 10f))
            }
        }
        // The chip that equals the typed amount is highlighted.
        fun paint() = chips.forEach {
            // Compares the chip label with the current text exactly, like the field's "10" against
            // a "10" chip.
            it.background = if (it.text == amount.text.toString()) UiKit.accentSoftBg(ctx, 10f)
            else UiKit.rounded(Color.TRANSPARENT, dp(10f), UiColors.LINE, dp(1f))
        }
        amount.addTextChangedListener(watcher { paint() })
        // The first paint runs with an empty field, so no chip starts highlighted.
        paint()
        box.addView(presets)
        box.addView(UiKit.spacer(ctx, 12f))
        box.addView(amount)
        box.addView(UiKit.spacer(ctx, 12f))
        box.addView(button("确认充值", true) {
            // Only whole numbers are sent: "100" becomes 50000000 units, while "abc" or "10.5"
            // does nothing and leaves the dialog open.
            amount.text.toString().toLongOrNull()?.let { accountTopUp(it * 500000L, dialog) }
        })
        dialog.show()
    }

    private fun tokenRow(t: ApiToken): LinearLayout {
        val row = UiKit.row(ctx).apply { setPadding(0, dp(4f), 0, dp(4f)) }
        // An 8dp square with a 4dp corner radius draws a round status dot.
        row.addView(View(ctx).apply {
            background = UiKit.rounded(if (t.status == 1) UiColors.OK else UiColors.TXT_FAINT, dp(4f))
        }, LinearLayout.LayoutParams(dp(8f), dp(8f)))
        row.addView(UiKit.spacer(ctx, 0f, 10f))
        val c = UiKit.col(ctx)
        c.addView(UiKit.text(ctx, t.name.ifBlank { "密钥 ${t.id}" }, 13f, UiColors.TXT_DIM))
        // Only the first 20 characters of the key are shown, with the ellipsis always appended.
        c.addView(UiKit.text(ctx, t.key.take(20) + "…", 11f, UiColors.TXT_FAINT))
        row.addView(c, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        if (t.status == 1) row.addView(UiKit.tag(ctx, "启用"))
        return row
    }

    private fun stats(vararg items: Pair<String, String>): LinearLayout {
        val row = UiKit.row(ctx)
        // Each pair becomes a column with weight 1, so the pairs share the row width equally.
        for ((label, value) in items) {
            val c = UiKit.col(ctx)
            c.addView(UiKit.text(ctx, label, 11.5f, UiColors.TXT_FAINT))
            c.addView(UiKit.text(ctx, value, 16f, UiColors.TXT, true))
            row.addView(c, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        return row
    }

    private fun field(hint: String, value: String, onChange: (String) -> Unit): EditText =
        EditText(ctx).apply {
            // The text is set before the watcher is attached, so restoring a stored value does not
            // call onChange.
            setHint(hint); setText(value); isSingleLine = true
            setHintTextColor(UiColors.TXT_FAINT); setTextColor(UiColors.TXT)
            background = UiKit.rounded(Color.argb(0x14, 0xFF, 0xFF, 0xFF), dp(10f), UiColors.LINE_SOFT, dp(1f))
            setPadding(dp(10f), dp(9f), dp(10f), dp(9f))
            addTextChangedListener(watcher { onChange(text.toString()) })
        }

    /**
     * Only afterTextChanged forwards to the callback; the other two hooks are empty.
     */
    private fun watcher(after: () -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = after()
    }

    /** Primary buttons are filled with the accent; the others are outlined. */
    private fun button(label: String, primary: Boolean, onClick: () -> Unit): TextView =
        UiKit.text(ctx, label, 13f, if (primary) Color.parseColor("#04101E") else Theme.color, primary).apply {
            gravity = Gravity.CENTER
            background = if (primary) UiKit.rounded(Theme.color, dp(10f))
            else UiKit.rounded(Color.TRANSPARENT, dp(10f), UiColors.LINE, dp(1f))
            setPadding(dp(16f), dp(10f), dp(16f), dp(10f))
            isClickable = true
            setOnClickListener { onClick() }
        }

    /**
     * Converts dp to pixels through UiKit for the padding, radii and sizes used above.
     */
    private fun dp(v: Float) = UiKit.dp(ctx, v)
}

// 额度单位：500000 = 1 美元
private fun quota(v: Long) = "$" + ("%.2f".format(v / 500_000.0))
