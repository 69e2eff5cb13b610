/*
 * Renders the start page: a centered title, a short explanation, and one tappable card per entry
 * in PROMPTS. Tapping a card puts its text into AppState as a user message and calls GoAgent on a
 * background thread. The reply is then posted back to the main looper and added as an assistant
 * message. The only shared state touched is AppState's message list. The screen itself keeps
 * nothing but its scroll position.
 */
package com.galnelin.scaffold.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.ChatMessage
import com.galnelin.scaffold.data.Role
import com.galnelin.scaffold.go.GoAgent
import com.galnelin.scaffold.ui.theme.Accent
import com.galnelin.scaffold.ui.theme.lineSoft
import com.galnelin.scaffold.ui.theme.panel2
import com.galnelin.scaffold.ui.theme.txt
import com.galnelin.scaffold.ui.theme.txtDim
import com.galnelin.scaffold.ui.theme.txtFaint

/** 起始页预设需求：点一下直接当作用户消息送往 Go 核心。 */
private val PROMPTS = listOf(
    Prompt("看看这台机器", "用 system_info 看看我当前的系统与架构"),
    Prompt("读一个文件", "读取工作区里的一个文件并总结它的内容"),
    Prompt("写点代码", "用 Go 写一个并发安全的 LRU 缓存，带单元测试"),
    Prompt("解释报错", "把这段报错贴给你，帮我定位根因并给出修复方案"),
)

@Composable
fun StartScreen() {
    // The 24dp padding is applied after verticalScroll, so the inset scrolls along with the
    // content instead of staying fixed at the viewport edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("GalneLin", color = Accent.color, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("今天想让哈基猫做点什么？", color = txt, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(
            "说人话就行，它会自己判断要不要翻文件、跑命令。动到系统之前会先问你一句。",
            color = txtDim, fontSize = 13.sp, textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 320.dp),
        )
        Spacer(Modifier.height(22.dp))
        // Cards are built in list order, so adding an entry to PROMPTS adds a card with no other
        // change.
        for (p in PROMPTS) {
            // Modifier order matters here. The 5dp vertical padding comes before background, so
            // the gap between cards stays unpainted. Clickable comes before the 14dp inner
            // padding, so the whole card, padding included, responds to taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp)
                    .background(
                        Brush.verticalGradient(listOf(panel2, panel2)),
                        RoundedCornerShape(16.dp)
                    )
                    .border(1.dp, lineSoft, RoundedCornerShape(16.dp))
                    .clickable {
                        // The user message is added before asking the agent, so it appears above
                        // the reply. GoAgent.ask runs on a worker thread, and the assistant
                        // message is added back on the main thread.
                        AppState.addMessage(ChatMessage(role = Role.User, text = p.text))
                        // Each tap starts its own thread, so after several quick taps the replies
                        // land in the order their ask calls return, not the order of the taps.
                        Thread {
                            // The call returns the reply directly and holds this worker thread
                            // until then, which keeps the wait off the UI thread.
                            val reply = GoAgent.ask(p.text)
                            Handler(Looper.getMainLooper()).post {
                                // A blank or whitespace-only reply is swapped for a fixed notice,
                                // so an empty assistant bubble is never added.
                                AppState.addMessage(
                                    ChatMessage(
                                        role = Role.Assistant,
                                        text = reply.ifBlank { "（Go 核心未接入）" },
                                    )
                                )
                            }
                        }.start()
                    }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) gives the text column all the width left over after the trailing
                // label, which pushes the label to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(p.title, color = txt, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(3.dp))
                    Text(p.text, color = txtFaint, fontSize = 12.5.sp)
                }
                Text("用这个", color = Accent.color, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
        // This bottom spacer keeps the last card from sitting flush against the bottom padding
        // when scrolled to the end.
        Spacer(Modifier.height(20.dp))
    }
}
