/*
 * Robolectric tests for the composer's chips and the ＋ menu on the home screen. They cover the
 * workspace folder picker, the sandbox and model popups, file upload, context compression, export
 * through the FileProvider, copying the last reply and clearing the chat. Activity results are fed
 * back through the activity's Robolectric shadow, using the intent the app itself started. Each
 * test checks the request code and extras, then what AppState holds after the result.
 */
package com.galnelin.scaffold

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.galnelin.scaffold.TestApp.click
import com.galnelin.scaffold.TestApp.popup
import com.galnelin.scaffold.TestApp.texts
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.Attachment
import com.galnelin.scaffold.data.ChatMessage
import com.galnelin.scaffold.data.Provider
import com.galnelin.scaffold.data.Role
import com.galnelin.scaffold.data.SandboxMode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposerTest {
    private val c = lazy { TestApp.launch() }
    private val act get() = c.value.get()
    private val root get() = TestApp.root(c.value)

    @Test
    fun workspaceChipStoresThePickedFolderAndACancelChangesNothing() {
        click(root, "📁 选择工作目录")
        val req = shadowOf(act).nextStartedActivityForResult
        // The folder picker uses request code 1001, while uploads below use 1002.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE to 1001, req.intent.action to req.requestCode)
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick leaves the workspace at its default.
        assertEquals("", AppState.settings.workspace)

        click(root, "📁 选择工作目录")
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AProjects")
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
        // The stored workspace is the decoded path of the tree URI, with %3A turned into a colon,
        // not the full content URI.
        assertEquals("/tree/primary:Projects", AppState.settings.workspace)
        assertTrue(texts(root).contains("📁 /tree/primary:Projects"))
    }

    @Test
    fun sandboxAndModelMenus() {
        popup(root, "🔒 工作区写入", "只读 · 写入与命令工具不可用")
        assertEquals(SandboxMode.ReadOnly, AppState.settings.sandbox)
        AppState.upsertProvider(Provider(id = "p1", name = "我的中转", model = "deepseek-chat", custom = true))
        // The model chip shows the active provider, and choosing p1 makes it active.
        popup(root, "🧠 账号提供商", "我的中转 · deepseek-chat")
        assertEquals("p1", AppState.activeProviderId)
        // Both chips redraw with the new choices: read-only mode and p1's model.
        assertTrue(texts(root).containsAll(listOf("🔒 只读", "🧠 deepseek-chat")))
    }

    @Test
    fun uploadedFilesBecomeTrayChipsAndOneIsRemoved() {
        // Writes a real file under cacheDir and wraps it in a content URI, so the app can resolve
        // its name.
        fun uri(name: String) = FileProvider.getUriForFile(act, "com.galnelin.scaffold.fileprovider",
            File(act.cacheDir, name).apply { writeText("x") })
        popup(root, "＋", "上传文件（图片 / 文档）")
        val req = shadowOf(act).nextStartedActivityForResult
        assertEquals(1002, req.requestCode)
        assertTrue(req.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Two URIs arrive as ClipData, the multi-select form; the later single pick arrives as the
        // intent's data instead.
        val several = Intent().apply { clipData = ClipData.newRawUri("", uri("photo.png")).apply { addItem(ClipData.Item(uri("notes.txt"))) } }
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, several)
        // Kind follows the file: the .png becomes Image and the .txt becomes File, in the order
        // they were picked.
        assertEquals(listOf("photo.png" to Attachment.Kind.Image, "notes.txt" to Attachment.Kind.File),
            AppState.attachments.map { it.name to it.kind })

        // Clicking a chip removes only that attachment.
        click(root, "📎 photo.png  ✕")
        assertEquals(listOf("notes.txt"), AppState.attachments.map { it.name })
        popup(root, "＋", "上传文件（图片 / 文档）")
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri("a.md")))
        // The single pick is appended to the tray and does not replace it.
        assertTrue(texts(root).containsAll(listOf("📎 notes.txt  ✕", "📎 a.md  ✕")))
    }

    @Test
    fun compressAndExportThroughTheFileProvider() {
        // Evaluating root launches the activity before messages are added.
        root
        repeat(5) { AppState.addMessage(ChatMessage(role = Role.User, text = "问$it")); AppState.addMessage(ChatMessage(role = Role.Assistant, text = "答$it")) }
        popup(root, "＋", "压缩上下文")
        // Of 10 messages, the last 6 are kept and the first 4 are replaced by one note saying how
        // many were compressed.
        assertEquals(listOf("（已压缩 4 条较早消息）", "问2", "答2", "问3", "答3", "问4", "答4"), AppState.activeMessages.map { it.text })

        AppState.renameSession(AppState.activeSessionId, "src/问0")
        popup(root, "＋", "导出聊天记录")
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra with only a key is deprecated from API 33 in favour of the typed
        // overload.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        val md = act.contentResolver.openInputStream(stream)!!.bufferedReader().readText()
        assertEquals(AppState.exportActiveSession(), md)
        // The renamed title becomes the heading, and the compression note is exported under the 系统
        // heading.
        assertTrue(md.startsWith("# src/问0\n\n## 系统\n（已压缩 4 条较早消息）\n\n## 我\n问2"))
    }

    @Test
    fun copyLastReplyAndClearChat() {
        root
        val clip = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        AppState.addMessage(ChatMessage(role = Role.User, text = "问"))
        popup(root, "＋", "复制最后回复")
        // With no assistant reply yet, the clipboard stays empty.
        assertTrue(clip.primaryClip == null)
        AppState.addMessage(ChatMessage(role = Role.Assistant, text = "答"))
        AppState.addMessage(ChatMessage(role = Role.User, text = "再问"))
        popup(root, "＋", "复制最后回复")
        // The latest assistant message is copied, even though a user message follows it.
        assertEquals("答", clip.primaryClip!!.getItemAt(0).text)

        val old = AppState.activeSessionId
        popup(root, "＋", "清空聊天记录")
        // Clearing leaves one new empty session rather than none.
        assertEquals(1, AppState.sessions.size)
        assertNotEquals(old, AppState.activeSessionId)
        assertTrue(AppState.activeMessages.isEmpty())
    }
}
