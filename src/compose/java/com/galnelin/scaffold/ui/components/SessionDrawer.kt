/*
 * Draws a side drawer over the shared AppState: a header with a connection-status badge, a button
 * that starts a new session, and a lazily built list of sessions grouped under labels. Opening,
 * creating, renaming and deleting all go straight to AppState. Only creating and opening then call
 * onSelect. Rename mode is local UI state: one row at a time is edited, chosen by editingId, with
 * draft seeding that row's text field.
 */
package com.galnelin.scaffold.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.ui.theme.Accent
import com.galnelin.scaffold.ui.theme.danger
import com.galnelin.scaffold.ui.theme.panel
import com.galnelin.scaffold.ui.theme.panel2
import com.galnelin.scaffold.ui.theme.txt
import com.galnelin.scaffold.ui.theme.txtFaint
import com.galnelin.scaffold.ui.theme.txtMuted

@Composable
fun SessionDrawer(onSelect: () -> Unit) {
    // Holds the id of the row currently in rename mode, compared against each session.id. It is
    // set by that row's Edit button and reset after Check is pressed, so no row matches and every
    // row shows its normal view.
    var editingId by remember { mutableStateOf("") }
    // Copied from the session title when Edit is pressed. It only seeds the editing row's field.
    // Typing changes the row-local rename state, not this value.
    var draft by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(panel, panel))),
    ) {
        // Brand header
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("GalneLin", color = txt, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
            // Both the badge background and its text colour switch on
            // AppState.settings.configured. When configured, the accent is used at 0.18 alpha
            // behind full-accent text. Otherwise panel2 sits behind faint text.
            Box(
                modifier = Modifier
                    .background(
                        if (AppState.settings.configured) Accent.color.copy(alpha = 0.18f) else panel2,
                        RoundedCornerShape(6.dp),
                    )
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            ) {
                Text(
                    if (AppState.settings.configured) "已连接" else "未配置",
                    fontSize = 11.sp,
                    color = if (AppState.settings.configured) Accent.color else txtFaint,
                )
            }
        }

        // New session
        Button(
            onClick = { AppState.startNewSession(); onSelect() },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Accent.color.copy(alpha = 0.16f),
                contentColor = Accent.color,
            ),
        ) { SessionButtonLabel() }

        Spacer(Modifier.height(12.dp))

        // Re-read on every recomposition of the drawer. An empty result shows a placeholder text
        // instead of the list.
        val groups = AppState.groupedSessions()
        if (groups.isEmpty()) {
            Text(
                "还没有对话记录",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                color = txtFaint,
                fontSize = 13.sp,
            )
        } else {
            // weight(1f) gives the list whatever height is left below the header and button, so
            // the list scrolls inside the drawer rather than pushing past it.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                for ((label, list) in groups) {
                    // Group headers share one key space with session rows. The "g-" prefix keeps a
                    // label from clashing with a session id. Labels still need to be distinct
                    // across groups, because LazyColumn rejects duplicate keys.
                    item(key = "g-$label") { SessionGroupLabel(label) }
                    items(list, key = { it.id }) { session ->
                        val current = session.id == AppState.currentSessionId
                        // current is true only for the session whose id equals
                        // AppState.currentSessionId. It drives the selected frame and the
                        // accent-coloured title.
                        SessionItemFrame(
                            selected = current,
                            onClick = { AppState.openSession(session.id); onSelect() },
                            content = {
                                if (editingId == session.id) {
                                    // Seeded from draft when this branch first enters composition.
                                    // Later changes to draft do not reset it. Because the branch
                                    // leaves composition when editing ends, the next edit starts
                                    // again from a fresh draft.
                                    var rename by remember { mutableStateOf(draft) }
                                    BasicTextField(
                                        value = rename, onValueChange = { rename = it },
                                        singleLine = true, textStyle = TextStyle(color = txt, fontSize = 13.sp),
                                        modifier = Modifier.weight(1f),
                                    )
                                    // Passes the typed text to renameSession exactly as entered,
                                    // then clears editingId to leave rename mode.
                                    IconButton(onClick = {
                                        AppState.renameSession(session.id, rename)
                                        editingId = ""
                                    }) { Icon(Icons.Filled.Check, "确认", tint = Accent.color) }
                                } else {
                                    // weight(1f) lets the title and subtitle take the row width
                                    // left over by the icon buttons.
                                    Column(Modifier.weight(1f)) {
                                        Text(session.title, fontSize = 13.sp, color = if (current) Accent.color else txt)
                                        Text(
                                            "${fmtTime(session.updatedAt)} · ${session.messages.size} 条",
                                            fontSize = 10.sp, color = txtFaint,
                                        )
                                    }
                                    // Pressing Edit on another row moves rename mode there. Any
                                    // unconfirmed text in the previous row is dropped with its
                                    // remembered state.
                                    IconButton(onClick = { editingId = session.id; draft = session.title }) {
                                        Icon(Icons.Filled.Edit, "重命名", tint = txtMuted)
                                    }
                                    // Deletion is called directly on tap and does not invoke
                                    // onSelect.
                                    IconButton(onClick = { AppState.deleteSession(session.id) }) {
                                        Icon(Icons.Filled.Delete, "删除", tint = danger)
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }

    }
}
