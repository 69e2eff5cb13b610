/*
 * Renders the chat input area: a strip of pending attachments, a row of selector chips for the
 * workspace folder, sandbox mode and model provider, and a bottom row with a plus menu, the text
 * field and a send button. Local Compose state holds the draft text and which dropdown is open.
 * Settings, attachments, providers and messages live in AppState, which the composer reads while
 * composing and changes through its update methods. Sending stores the user message, clears the
 * draft and pending attachments, then asks GoAgent on a worker thread and posts the reply back to
 * the main looper. Small private composables draw the chips and menu items.
 */
package com.galnelin.scaffold.ui.components

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.Attachment
import com.galnelin.scaffold.data.ChatMessage
import com.galnelin.scaffold.data.Role
import com.galnelin.scaffold.data.SandboxMode
import com.galnelin.scaffold.go.GoAgent
import com.galnelin.scaffold.ui.theme.Accent
import com.galnelin.scaffold.ui.theme.lineSoft
import com.galnelin.scaffold.ui.theme.panel2
import com.galnelin.scaffold.ui.theme.txtDim
import com.galnelin.scaffold.ui.theme.txtFaint

/**
 * 输入区：三个可点选择项（工作目录 / 沙盒权限 / 模型）+ [+] 菜单（上传等）+ 输入框 + 发送。
 */
@Composable
fun ChatComposer() {
    // The draft text is kept with remember, so it survives recomposition but not a configuration
    // change such as rotation.
    var input by remember { mutableStateOf("") }
    val context = LocalContext.current
    var menuOpen by remember { mutableStateOf(false) }
    var modelOpen by remember { mutableStateOf(false) }
    var permOpen by remember { mutableStateOf(false) }
    // Each of these helpers returns a plain callback, and the plus menu items below call it after
    // closing the menu.
    val pickFiles = rememberFilePicker()               // [+] → 上传文件/图片
    val exportChat = rememberExportChat()              // [+] → 导出聊天记录
    val copyLast = rememberCopyLast()                  // [+] → 复制最后回复
    // 工作目录：SAF 文件夹选择器。优先取 URI 的 path，否则用 URI 字串。
    val treePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) AppState.updateSettings(AppState.settings.copy(workspace = uri.path ?: uri.toString()))
    }

    // 发送：用户消息（含附件）→ Go 核心 → 助手回复。
    fun send() {
        // Sending is refused only when the trimmed text is empty and no attachments are pending.
        // For example, an input of three spaces plus one attachment still sends a message with
        // text "" and that one attachment.
        val t = input.trim()
        if (t.isEmpty() && AppState.attachments.isEmpty()) return
        // toList copies the pending attachments before the clear on the next line, so the stored
        // message keeps its own list instead of one that is emptied right after.
        AppState.addMessage(ChatMessage(role = Role.User, text = t, attachments = AppState.attachments.toList()))
        AppState.attachments.clear()
        input = ""
        // Only the trimmed text goes to GoAgent.ask; attachments stay in the stored user message.
        // When only attachments are sent, t is an empty string here.
        // The agent is asked on a worker thread and the reply is stored on the main thread.
        Thread {
            // The call runs on the worker thread, so the UI thread is not held while the agent
            // produces its reply.
            val reply = GoAgent.ask(t)
            Handler(Looper.getMainLooper()).post {
                // The message is added on the main looper so AppState is changed on the main
                // thread. A blank reply is replaced by a fixed notice that the Go core is not
                // connected.
                AppState.addMessage(ChatMessage(role = Role.Assistant, text = reply.ifBlank { "（Go 核心未接入，暂无模型回复）" }))
            }
        }.start()
    }

    Box(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(panel2)
                .padding(10.dp),
        ) {
            // attachments
            if (AppState.attachments.isNotEmpty()) {
                // This row is composed only while attachments are pending, and it scrolls sideways
                // when the chips do not fit.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Removal matches on id, so every pending entry that shares the removed chip's
                    // id goes away together.
                    AppState.attachments.forEach { a ->
                        AttachmentChip(a) { AppState.attachments.removeAll { it.id == a.id } }
                    }
                }
            }

            // 可点选择项行：工作目录 / 沙盒权限 / 模型（横向滚动）。
            // 每项点开弹出选项：工作目录 → SAF 文件夹选择器；沙盒权限与模型 → 下拉选项。
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When no workspace is set, the chip shows a prompt to choose one instead of an
                // empty label.
                val ws = AppState.settings.workspace.ifBlank { "选择工作目录" }
                // Both dropdowns are closed before the folder picker starts, so neither is still
                // open when the picker returns. Passing null gives the picker no starting folder.
                SelectorChip(Icons.Filled.Folder, ws, onClick = {
                    permOpen = false
                    modelOpen = false
                    treePicker.launch(null)
                })

                // ① 沙盒权限 + 下拉选项
                Box {
                    // Tapping toggles this dropdown and always closes the model dropdown, so the
                    // two selector menus are never open together.
                    SelectorChip(Icons.Filled.Lock, AppState.settings.sandbox.label, onClick = {
                        permOpen = !permOpen; modelOpen = false
                    })
                    DropdownMenu(expanded = permOpen, onDismissRequest = { permOpen = false }) {
                        // Each SandboxMode entry becomes one item showing its label and
                        // description. Choosing one writes a copy of the settings with only
                        // sandbox changed.
                        SandboxMode.entries.forEach { m ->
                            DropdownMenuItem(
                                text = {
                                    Column {
                                        Text(m.label, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                                        Text(m.desc, fontSize = 11.5.sp, color = txtDim)
                                    }
                                },
                                onClick = {
                                    AppState.updateSettings(AppState.settings.copy(sandbox = m))
                                    permOpen = false
                                },
                            )
                        }
                    }
                }

                // ② 模型 + 下拉选项
                Box {
                    // The label falls back in steps. The active provider's model is used when set,
                    // then the provider's name, then a placeholder when no provider is active. For
                    // example, a provider named "Local" with a blank model shows "Local".
                    val model = AppState.activeProvider?.let { (it.model.ifBlank { it.name }) } ?: "选模型"
                    SelectorChip(Icons.Filled.Memory, model, onClick = {
                        modelOpen = !modelOpen; permOpen = false
                    })
                    DropdownMenu(expanded = modelOpen, onDismissRequest = { modelOpen = false }) {
                        // The items are listed in the order AppState.providers holds them.
                        // Selecting one switches the active provider by id, which also changes the
                        // chip label above.
                        AppState.providers.forEach { p ->
                            DropdownMenuItem(
                                text = {
                                    Column {
                                        Text(p.name, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                                        // A provider without a model still gets a subtitle line,
                                        // so every item keeps the same two-line height.
                                        Text(p.model.ifBlank { "未选模型" }, fontSize = 11.5.sp, color = txtDim)
                                    }
                                },
                                onClick = {
                                    AppState.setActiveProvider(p.id)
                                    modelOpen = false
                                },
                            )
                        }
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                Box {
                    // [+] 菜单：上传文件 / 压缩上下文 / 导出 / 清空 / 复制。
                    IconButton(
                        onClick = { menuOpen = !menuOpen },
                        modifier = Modifier.background(panel2, RoundedCornerShape(12.dp)),
                    ) { PlusIcon() }
                    // Each item sets menuOpen to false before running its action, so the menu is
                    // already dismissed when a picker or another screen opens.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        PlusMenuItem(Icons.Filled.AttachFile, "上传文件（图片 / 文档）") {
                            menuOpen = false; pickFiles()
                        }
                        PlusMenuItem(Icons.Filled.Compress, "压缩上下文") {
                            menuOpen = false; AppState.compressContext()
                        }
                        PlusMenuItem(Icons.Filled.Download, "导出聊天记录") {
                            menuOpen = false; exportChat()
                        }
                        PlusMenuItem(Icons.Filled.DeleteSweep, "清空聊天记录") {
                            menuOpen = false; clearChats()
                        }
                        PlusMenuItem(Icons.Filled.ContentCopy, "复制最后回复") {
                            menuOpen = false; copyLast()
                        }
                    }
                }
                // weight(1f) gives the field all the width left between the plus button and the
                // send button. It grows up to five lines and then scrolls.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("向本地智能体提问…", color = txtFaint, fontSize = 13.5.sp) },
                    shape = RoundedCornerShape(16.dp),
                    maxLines = 5,
                )
                // isNotBlank here matches the trim check inside send(), so the button is enabled
                // exactly when send() would go ahead.
                FilledIconButton(
                    onClick = { send() },
                    enabled = input.isNotBlank() || AppState.attachments.isNotEmpty(),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = Accent.color, contentColor = Color.White,
                    ),
                ) { SendIcon() }
            }
        }
    }
}

/** 通用「选择项」小条（图标 + 文字 + 下拉小箭头）。点它通常弹出选项（工作目录→文件夹选择器，权限/模型→下拉菜单）。 */
@Composable
private fun SelectorChip(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The modifier order matters. Background and border come first, and clickable comes before the
    // padding, so the touch area and ripple cover the whole chip, padding included.
    val base = Modifier
        .background(panel2, RoundedCornerShape(10.dp))
        .border(1.dp, lineSoft, RoundedCornerShape(10.dp))
        .clickable { onClick() }
        .padding(horizontal = 10.dp, vertical = 6.dp)
    Row(
        base,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon has no content description because the label next to it carries the meaning.
        Icon(icon, null, Modifier.size(14.dp), tint = txtDim)
        Spacer(Modifier.width(5.dp))
        // A single line keeps long workspace paths from making the chip taller. The surrounding
        // row scrolls sideways instead.
        Text(label, fontSize = 12.sp, color = txtDim, maxLines = 1)
        Spacer(Modifier.width(3.dp))
        Icon(Icons.Filled.ArrowDropDown, null, Modifier.size(16.dp), tint = txtFaint)
    }
}

/** 附件小条：类型图标 + 文件名 + 移除按钮。 */
@Composable
private fun AttachmentChip(a: Attachment, onRemove: () -> Unit) {
    Row(
        Modifier
            .background(panel2, RoundedCornerShape(10.dp))
            .border(1.dp, lineSoft, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Only the Image kind gets the picture icon. Every other kind shows the document icon.
        Icon(
            if (a.kind == Attachment.Kind.Image) Icons.Filled.Image else Icons.Filled.Description,
            null, Modifier.size(13.dp), tint = txtDim,
        )
        Spacer(Modifier.width(6.dp))
        Text(a.name, fontSize = 11.5.sp, color = txtDim, maxLines = 1)
        Spacer(Modifier.width(6.dp))
        // Only this close icon is clickable, not the whole chip. It has a content description
        // because it is the chip's only control.
        Icon(Icons.Filled.Close, "移除",
            Modifier.size(13.dp).clickable(onClick = onRemove), tint = txtFaint)
    }
}

/** [+] 菜单项：图标 + 文字。 */
@Composable
private fun PlusMenuItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    // onClick is passed through unchanged. Closing the menu is left to the caller, as each item in
    // ChatComposer does.
    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, Modifier.size(16.dp), tint = txtDim)
                Spacer(Modifier.width(10.dp))
                Text(label, fontSize = 13.5.sp)
            }
        },
        onClick = onClick,
    )
}
