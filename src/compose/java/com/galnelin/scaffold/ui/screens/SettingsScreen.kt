/*
 * Renders the settings page in Compose. It keeps a local copy of the settings in remembered state
 * and writes every change straight back through AppState.updateSettings, with no separate save
 * step. Each control reads its checked or selected value from that local copy. Each handler
 * replaces the copy with one that has a single field changed, then passes it on, so the page and
 * AppState hold the same object. The root section depends on AppState.suDetected, which a one-time
 * launched effect fills by calling SuBridge.suAvailable while it is still null. The remaining
 * sections are fixed text.
 */
package com.galnelin.scaffold.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.ApprovalPolicy
import com.galnelin.scaffold.data.SandboxMode
import com.galnelin.scaffold.data.Settings
import com.galnelin.scaffold.root.SuBridge
import com.galnelin.scaffold.ui.theme.Accent
import com.galnelin.scaffold.ui.theme.ACCENT_PRESETS
import com.galnelin.scaffold.ui.theme.lineSoft
import com.galnelin.scaffold.ui.theme.txt
import com.galnelin.scaffold.ui.theme.txtDim
import com.galnelin.scaffold.ui.theme.txtFaint

@Composable
fun SettingsScreen() {
    // Seeded from AppState.settings only on first composition, because remember has no keys. After
    // that, this state changes only through the handlers below, so a change made to
    // AppState.settings elsewhere is not picked up while the screen stays composed.
    var settings by remember { mutableStateOf(AppState.settings) }
    // Read and captured once per composition, so the root section below shows whatever AppState
    // held at that moment; null means no probe result has been stored yet.
    val su = AppState.suDetected

    // Probe for root only once; the result is cached in AppState.
    LaunchedEffect(Unit) {
        // The null check stops a screen that enters composition again from probing a second time
        // once any result, including false, is stored.
        if (AppState.suDetected == null) AppState.suDetected = SuBridge.suAvailable()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("设置", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = txt)

        GlassSection("主题色") {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                for (t in ACCENT_PRESETS) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Selection follows the stored accentId, not the box that was last tapped.
                        // Each preset whose id matches gets the 3 dp white ring, and every other
                        // preset gets the 1 dp lineSoft border.
                        val selected = settings.accentId == t.id
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .background(t.color, CircleShape)
                                .border(
                                    width = if (selected) 3.dp else 1.dp,
                                    color = if (selected) Color.White else lineSoft,
                                    shape = CircleShape,
                                )
                                .clickable {
                                    // The local state is updated first so the rings redraw, then
                                    // Accent.select applies the colour, then the new settings are
                                    // written to AppState.
                                    settings = settings.copy(accentId = t.id)
                                    Accent.select(t)
                                    AppState.updateSettings(settings)
                                },
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(t.label, fontSize = 10.sp, color = txtFaint)
                    }
                }
            }
        }

        GlassSection("外观") {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // Each switch writes through at once; for example, toggling liquid glass from true
                // to false stores a copy with liquidGlass = false and every other field unchanged.
                Switch(
                    checked = settings.liquidGlass,
                    onCheckedChange = {
                        settings = settings.copy(liquidGlass = it)
                        AppState.updateSettings(settings)
                    },
                )
                Spacer(Modifier.width(12.dp))
                // Weight 1f lets the label column take the width left over after the switch and
                // the 12 dp gap.
                Column(modifier = Modifier.weight(1f)) {
                    Text("液态玻璃效果", fontSize = 14.sp, color = txtDim)
                    Text("iOS 26 风格折射与色散", fontSize = 11.5.sp, color = txtFaint)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Switch(
                    checked = settings.stream,
                    onCheckedChange = {
                        settings = settings.copy(stream = it)
                        AppState.updateSettings(settings)
                    },
                )
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("流式输出", fontSize = 14.sp, color = txtDim)
                    Text("逐字返回回答", fontSize = 11.5.sp, color = txtFaint)
                }
            }
        }

        GlassSection("默认访问模式") {
            // One row is built per SandboxMode entry, in declaration order. A row is selected when
            // settings.sandbox equals its entry, so adding an enum value adds a row with no change
            // here.
            for (m in SandboxMode.entries) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    RadioButton(
                        selected = settings.sandbox == m,
                        onClick = {
                            settings = settings.copy(sandbox = m)
                            AppState.updateSettings(settings)
                        },
                    )
                    Column {
                        Text(m.label, fontSize = 14.sp, color = txtDim)
                        Text(m.desc, fontSize = 11.5.sp, color = txtFaint)
                    }
                }
            }
        }

        GlassSection("审批") {
            // Follows the same pattern as the access modes, except that approval policies show
            // only a label and no description.
            for (p in ApprovalPolicy.entries) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    RadioButton(
                        selected = settings.approval == p,
                        onClick = {
                            settings = settings.copy(approval = p)
                            AppState.updateSettings(settings)
                        },
                    )
                    Text(p.label, fontSize = 14.sp, color = txtDim)
                }
            }
        }

        GlassSection("Root 权限") {
            // Three cases: true shows the useRoot switch, false explains that root was not found,
            // and null shows a checking message. The useRoot switch is reachable only in the true
            // case, so its stored value is left as it is when root is absent.
            when (su) {
                true -> {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Switch(
                            checked = settings.useRoot,
                            onCheckedChange = {
                                settings = settings.copy(useRoot = it)
                                AppState.updateSettings(settings)
                            },
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("以 root 权限运行命令", fontSize = 14.sp, color = txtDim)
                            Text("首次使用由 KernelSU / Magisk 弹窗授权。", fontSize = 11.5.sp, color = txtFaint)
                        }
                    }
                }
                false -> {
                    Text("未获得 root 权限", fontSize = 13.5.sp, color = txtFaint)
                    Spacer(Modifier.height(3.dp))
                    Text("本机未检测到 KernelSU / Magisk，或系统未授予 root。", fontSize = 11.5.sp, color = txtFaint)
                }
                null -> Text("正在检测 root 权限…", fontSize = 13.sp, color = txtFaint)
            }
        }

        GlassSection("会话记录") {
            Text("会话保存在当前 app 私有目录。未加入自动备份规则，也不会默认在日志中记录 API Key。",
                fontSize = 12.sp, color = txtFaint)
        }

        GlassSection("关于") {
            Text("Scaffold · 手机端的 Vibe Coding CLI Agent\nLLM 客户端：用户自配 OpenAI 兼容 API。",
                fontSize = 12.5.sp, color = txtFaint)
        }

        Text("注意：命令执行不是系统级隔离；本地应用不等于离线模型，推理请求会发送到你配置的 API。",
            fontSize = 11.5.sp, color = txtFaint)
        // A 20 dp bottom gap keeps the last note from sitting flush against the end of the scroll.
        Spacer(Modifier.height(20.dp))
    }
}
