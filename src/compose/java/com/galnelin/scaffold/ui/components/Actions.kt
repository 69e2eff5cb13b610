package com.galnelin.scaffold.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.Role
import java.io.File

/** Share active session as Markdown via system share sheet (via cache file + FileProvider). */
@Composable
fun rememberExportChat(): () -> Unit {
    val ctx = LocalContext.current
    return {
        val md = AppState.exportActiveSession()
        // A blank export means nothing to share, so no file is written and no chooser opens.
        if (md.isNotBlank()) {
            val title = AppState.activeSession?.title ?: "chat"
            // Any '/' in the title becomes '_' so the file stays in cacheDir; exports with the same
            // title overwrite the same cache file.
            val out = File(ctx.cacheDir, title.replace('/', '_') + ".md").apply { writeText(md) }
            // getUriForFile throws unless a provider with this authority exposes cacheDir.
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", out)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/markdown"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, md)
                // Lets the receiving app read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ctx.startActivity(Intent.createChooser(send, "导出聊天记录"))
        }
    }
}

/** Clear all sessions and start a new one. */
fun clearChats() {
    // Clear first, then start, so the fresh session survives.
    AppState.clearAllSessions()
    AppState.startNewSession()
}

/** Copy the last assistant reply to clipboard. */
@Composable
fun rememberCopyLast(): () -> Unit {
    val ctx = LocalContext.current
    return {
        // Does nothing when no assistant message exists.
        AppState.activeMessages.lastOrNull { it.role == Role.Assistant }?.let { msg ->
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("GalneLin", msg.text))
        }
    }
}
