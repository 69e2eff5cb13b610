/*
 * Builds the chat composer: a vertical panel with an attachment tray on top, a row of setting
 * chips under it, and an input row with a plus button, the text field and a send button. The chips
 * and the plus menu read and write the shared AppState, then redraw from it. The workspace and
 * file pickers go out through startActivityForResult with the two request codes, so the hosting
 * Activity must pass the results back to onWorkspacePicked and onFilesPicked. Sending turns the
 * text and the pending attachments into a user message, then asks GoAgent for a reply on a
 * background thread.
 */
package com.galnelin.scaffold.ui.screens

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.FileProvider
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.Attachment
import com.galnelin.scaffold.data.ChatMessage
import com.galnelin.scaffold.data.Role
import com.galnelin.scaffold.data.SandboxMode
import com.galnelin.scaffold.go.GoAgent
import com.galnelin.scaffold.ui.glass.UiKit
import com.galnelin.scaffold.ui.theme.Theme
import com.galnelin.scaffold.ui.theme.UiColors

/**
 * The shared composer. Contains the control chips (workspace ·
 * sandbox · model) and the input bar with attachment tray.
 */
class ChatComposerView(private val ctx: Context) : LinearLayout(ctx) {

    /**
     * Holds the draft text; doSend reads it, trims it and clears it.
     */
    private val input = EditText(ctx)
    /**
     * Holds one removable label per entry in AppState.attachments; rebuildTray fills it again from
     * that list.
     */
    private val tray = LinearLayout(ctx)
    /**
     * Holds the workspace, sandbox and model chips, whose labels are copied from AppState when
     * they are built.
     */
    private val chips = LinearLayout(ctx)

    companion object {
        // The hosting Activity tells the two picker results apart by these codes in
        // onActivityResult.
        const val REQ_TREE = 1001
        const val REQ_FILES = 1002
    }

    init {
        orientation = VERTICAL
        setBackgroundColor(UiColors.PANEL)
        setPadding(dp(10f), dp(10f), dp(10f), dp(10f))

        // Attachment tray.
        tray.orientation = HORIZONTAL
        // Children stack in the order they are added: the tray first, then the chips, then the
        // input row added at the end of init.
        addView(tray)

        chips.orientation = HORIZONTAL
        chips.setPadding(0, dp(6f), 0, dp(6f))
        addView(chips)
        rebuildChips()

        // Input row: + · input · 发送.
        val row = UiKit.row(ctx)
        val plus =
            TextView(ctx).apply {
                text = "＋"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                setTextColor(Theme.color)
                gravity = Gravity.CENTER
                background = UiKit.accentSoftBg(ctx, 12f, 0.18f)
                setPadding(dp(12f), dp(6f), dp(12f), dp(6f))
                isClickable = true
                setOnClickListener { showPlusMenu(this) }
            }
        row.addView(plus)
        input.apply {
            hint = "发消息给 GalneLin…"
            setHintTextColor(UiColors.TXT_FAINT)
            setTextColor(UiColors.TXT)
            background = UiKit.rounded(UiColors.PANEL, dp(14f), UiColors.LINE_SOFT, dp(1f))
            setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
            maxLines = 5
        }
        // A width of 0 with weight 1 lets the input take all the width left after the plus and
        // send buttons.
        val lp = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(8f); marginEnd = dp(8f)
        }
        row.addView(input, lp)
        val send =
            TextView(ctx).apply {
                text = "发送"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setTextColor(Color.parseColor("#04101E"))
                gravity = Gravity.CENTER
                background = UiKit.rounded(Theme.color, dp(12f))
                setPadding(dp(14f), dp(10f), dp(14f), dp(10f))
                isClickable = true
                setOnClickListener { doSend() }
            }
        row.addView(send)
        addView(row)
    }

    /**
     * Chip labels do not follow AppState on their own, so each method here that changes settings
     * or the provider calls this afterwards.
     */
    private fun rebuildChips() {
        chips.removeAllViews()
        val s = AppState.settings
        // A blank workspace shows the placeholder label instead of an empty chip.
        chips.addView(chip("📁 " + (s.workspace.ifBlank { "选择工作目录" })) { pickWorkspace() })
        chips.addView(chip("🔒 " + s.sandbox.label) { showSandboxMenu(it) })
        val p = AppState.activeProvider
        // The model chip shows the model of the active provider, or that provider's name when the
        // model is blank, or the placeholder when no provider is active.
        chips.addView(chip("🧠 " + (p?.model?.ifBlank { p.name } ?: "选模型")) { showModelMenu(it) })
    }

    /**
     * Each chip passes itself to onClick so a popup menu can be anchored to it.
     */
    private fun chip(label: String, onClick: (View) -> Unit): TextView =
        UiKit.text(ctx, label, 12f, UiColors.TXT_DIM).apply {
            background = UiKit.rounded(UiColors.PANEL, dp(10f), UiColors.LINE_SOFT, dp(1f))
            setPadding(dp(10f), dp(6f), dp(10f), dp(6f))
            isClickable = true
            setOnClickListener { onClick(this) }
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = dp(8f) }
        }

    private fun pickWorkspace() {
        // Starting an activity for a result needs an Activity, so with any other Context the tap
        // does nothing.
        val act = ctx as? Activity ?: return
        val intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                )
            }
        act.startActivityForResult(intent, REQ_TREE)
    }

    /** Call from Activity.onActivityResult with the picked tree URI. */
    fun onWorkspacePicked(uri: Uri?) {
        // A cancelled pick arrives as null and leaves the settings as they were.
        uri ?: return
        // The workspace saved is the URI's path part, or the whole URI string when it has no path.
        val path = uri.path ?: uri.toString()
        AppState.updateSettings(AppState.settings.copy(workspace = path))
        rebuildChips()
    }

    private fun showSandboxMenu(anchor: View) {
        val pm = PopupMenu(ctx, anchor)
        // Menu items carry only their title, which is label plus " · " plus desc.
        for (s in SandboxMode.entries) pm.menu.add(s.label + " · " + s.desc)
        pm.setOnMenuItemClickListener { item ->
            val idx = SandboxMode.entries.indexOfFirst {
                it.label + " · " + it.desc == item.title.toString()
            }
            if (idx >= 0) {
                AppState.updateSettings(AppState.settings.copy(sandbox = SandboxMode.entries[idx]))
                rebuildChips()
            }
            true
        }
        pm.show()
    }

    private fun showModelMenu(anchor: View) {
        val pm = PopupMenu(ctx, anchor)
        // Each provider's list index is used as both its item id and its order, so the click
        // handler can find it again.
        AppState.providers.forEachIndexed { i, p ->
            pm.menu.add(0, i, i, p.name + (if (p.model.isNotBlank()) " · " + p.model else ""))
        }
        pm.setOnMenuItemClickListener { item ->
            val idx = item.itemId
            AppState.setActiveProvider(AppState.providers[idx].id)
            rebuildChips()
            true
        }
        pm.show()
    }

    private fun showPlusMenu(anchor: View) {
        val pm = PopupMenu(ctx, anchor)
        pm.menu.add("上传文件（图片 / 文档）")
        pm.menu.add("压缩上下文")
        pm.menu.add("导出聊天记录")
        pm.menu.add("清空聊天记录")
        pm.menu.add("复制最后回复")
        // Actions are chosen by comparing the clicked title with the same literals added above, so
        // a title must be changed in both places.
        pm.setOnMenuItemClickListener { item ->
            when (item.title.toString()) {
                "上传文件（图片 / 文档）" -> pickFiles()
                "压缩上下文" -> AppState.compressContext()
                "导出聊天记录" -> exportChat()
                "清空聊天记录" -> {
                    // After every session is cleared, a fresh one is started, so the chat still
                    // has a session to write to.
                    AppState.clearAllSessions()
                    AppState.startNewSession()
                }
                "复制最后回复" -> copyLast()
            }
            true
        }
        pm.show()
    }

    private fun pickFiles() {
        val act = ctx as? Activity ?: return
        val intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams,
                // of any MIME type, and more than one may be chosen.
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        act.startActivityForResult(intent, REQ_FILES)
    }

    /** Call from Activity.onActivityResult with the returned URIs. */
    fun onFilesPicked(uris: List<Uri>) {
        // Each URI becomes one Attachment. A missing cursor, column or row keeps the default name
        // and a size of 0.
        for (uri in uris) {
            var name = "文件"
            var size = 0L
            // A null projection returns every column, and DISPLAY_NAME and SIZE are looked up by
            // name.
            val cursor = ctx.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                val ni = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val si = it.getColumnIndex(OpenableColumns.SIZE)
                if (it.moveToFirst()) {
                    if (ni >= 0) name = it.getString(ni) ?: name
                    if (si >= 0) size = it.getLong(si)
                }
            }
            // An unknown MIME type becomes an empty string, which falls through to Kind.File.
            val type = ctx.contentResolver.getType(uri) ?: ""
            val isImg = type.startsWith("image/")
            AppState.attachments.add(
                Attachment(
                    name = name,
                    kind = if (isImg) Attachment.Kind.Image else Attachment.Kind.File,
                    size = size,
                    uri = uri.toString(),
                ),
            )
        }
        rebuildTray()
    }

    private fun rebuildTray() {
        tray.removeAllViews()
        // Tapping a label removes every attachment with that id, then redraws the whole tray.
        for (a in AppState.attachments) {
            val c =
                UiKit.text(ctx, "📎 ${a.name}  ✕", 11.5f, UiColors.TXT_DIM).apply {
                    background = UiKit.rounded(UiColors.PANEL, dp(10f), UiColors.LINE_SOFT, dp(1f))
                    setPadding(dp(8f), dp(5f), dp(8f), dp(5f))
                    isClickable = true
                    setOnClickListener {
                        AppState.attachments.removeAll { it.id == a.id }
                        rebuildTray()
                    }
                    layoutParams = LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    ).apply { marginEnd = dp(8f) }
                }
            tray.addView(c)
        }
    }

    private fun exportChat() {
        val md = AppState.exportActiveSession()
        // An empty or blank export creates no file and opens no share sheet.
        if (md.isBlank()) return
        // Write the markdown to a temp file and share it via FileProvider
        val title = AppState.activeSession?.title ?: "chat"
        // The session title becomes the file name, with any '/' made '_' so the file stays in the
        // cache folder; two exports with the same title overwrite one file there.
        val file = java.io.File(ctx.cacheDir, title.replace('/', '_') + ".md")
        file.writeText(md)
        // The authority is the package name with ".fileprovider" added; FileProvider only returns
        // a URI when a provider with that authority covers the cache folder.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent =
            Intent(Intent.ACTION_SEND).apply {
                type = "text/markdown"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, md)
                // The read grant lets the app the user picks open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        ctx.startActivity(Intent.createChooser(intent, "导出聊天记录"))
    }

    private fun copyLast() {
        // Only the newest assistant message is copied; when there is none, the clipboard is left
        // as it was.
        val last = AppState.activeMessages.lastOrNull { it.role == Role.Assistant } ?: return
        val clip = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clip.setPrimaryClip(ClipData.newPlainText("GalneLin", last.text))
    }

    private fun doSend() {
        val text = input.text.toString().trim()
        // Sending goes ahead if there is either trimmed text or at least one attachment, so the
        // text may be empty.
        if (text.isEmpty() && AppState.attachments.isEmpty()) return
        AppState.addMessage(
            ChatMessage(role = Role.User, text = text, attachments = AppState.attachments.toList()),
        )
        AppState.attachments.clear()
        input.setText("")
        rebuildTray()
        // Ask the Go agent kernel for a reply on a worker thread, and store it on the main thread.
        Thread {
            // Only the trimmed text goes to GoAgent.ask, which may be an empty string; the
            // attachments stay in the stored message only.
            val reply = GoAgent.ask(text)
            // addMessage runs through a main-looper Handler, so the reply is stored on the main
            // thread.
            Handler(Looper.getMainLooper()).post {
                AppState.addMessage(ChatMessage(role = Role.Assistant, text = reply))
            }
        }.start()
    }

    /**
     * Turns density-independent pixels into whole pixels for this view's context.
     */
    private fun dp(v: Float): Int = UiKit.dp(ctx, v)
}
