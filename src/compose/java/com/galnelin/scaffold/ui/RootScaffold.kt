/*
 * Shows the app's root screen: a bottom tab bar plus whichever screen matches the selected tab.
 * The selected tab lives in local state, and every screen moves between tabs only through
 * callbacks that set it. When it first appears, it makes sure a chat session exists and reapplies
 * the saved accent colour and provider from AppState settings. The bar draws one cell for each Tab
 * entry and highlights the current one using the accent colour.
 */
package com.galnelin.scaffold.ui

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.ui.theme.ACCENT_PRESETS
import com.galnelin.scaffold.ui.theme.Accent
import com.galnelin.scaffold.ui.theme.lineSoft
import com.galnelin.scaffold.ui.theme.panel2
import com.galnelin.scaffold.ui.theme.txtFaint

@Composable
fun RootScaffold() {
    // The tab is held with remember, so it starts at Home and lasts only as long as this
    // composition.
    var tab by remember { mutableStateOf(Tab.Home) }
    // Keyed on Unit, this runs once when RootScaffold enters composition, not on recomposition or
    // tab changes. The accent is applied only if the saved id matches a preset, and the provider
    // is restored only when the saved id is non-blank.
    LaunchedEffect(Unit) {
        // This guarantees at least one session exists before the chat screens read the list.
        if (AppState.sessions.isEmpty()) AppState.startNewSession()
        // 应用保存的强调色
        ACCENT_PRESETS.firstOrNull { it.id == AppState.settings.accentId }?.let { Accent.select(it) }
        // 恢复保存的供应商
        if (AppState.settings.activeProviderId.isNotBlank()) AppState.setActiveProviderId(AppState.settings.activeProviderId)
    }
    // The Surface paints the theme background, and the Scaffold's transparent container lets it
    // show through.
    Surface(modifier = Modifier.fillMaxSize(), color = com.galnelin.scaffold.ui.theme.bg) {
        // The bottom bar's height reaches the body as pad, and applying it to the Box keeps screen
        // content from sliding under the bar.
        Scaffold(
            bottomBar = {
                GlassTabBar(tab) { tab = it }
            },
            containerColor = Color.Transparent
        ) { pad ->
            Box(modifier = Modifier.fillMaxSize().padding(pad)) {
                // This must cover every Tab, so a new entry needs a branch here.
                when (tab) {
                    Tab.Home -> HomeScreen(
                        onOpenChats = { tab = Tab.Chats },
                        onOpenModels = { tab = Tab.Models },
                        onOpenDashboard = { tab = Tab.Dashboard },
                        onOpenSettings = { tab = Tab.Settings }
                    )
                    Tab.Chats -> ChatsScreen(onOpenChat = { tab = Tab.Chat })
                    // Back always returns to Chats, whichever way Chat was reached.
                    Tab.Chat -> ChatScreen(onBack = { tab = Tab.Chats })
                    Tab.Models -> ModelsScreen(onOpenSettings = { tab = Tab.Settings })
                    Tab.Dashboard -> DashboardScreen()
                    Tab.Settings -> SettingsScreen()
                }
            }
        }
    }
}

@Composable
private fun GlassTabBar(current: Tab, onSelect: (Tab) -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth()
            // 玻璃质感：渐变背景，模拟底栏的"磨砂玻璃"
            .background(Brush.verticalGradient(listOf(panel2, lineSoft)))
            .border(0.dp, Color.Transparent)
            .padding(horizontal = 8.dp, vertical = 8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cells follow Tab declaration order, and weight(1f) makes them share the row width
            // equally.
            Tab.entries.forEach { t ->
                val on = t == current
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onSelect(t) }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // For the selected tab, the accent at 18% alpha draws a rounded pill behind
                    // the icon, and padding comes after background so the pill covers it. The
                    // label doubles as the icon's content description.
                    Box(
                        modifier = Modifier.background(
                            if (on) Accent.color.copy(0.18f) else Color.Transparent,
                            RoundedCornerShape(10.dp)
                        ).padding(horizontal = 12.dp, vertical = 5.dp)
                    ) { Icon(t.icon, t.label, tint = if (on) Accent.color else txtFaint, modifier = Modifier.size(21.dp)) }
                    Spacer(Modifier.height(2.dp))
                    // The label reuses the icon's colour choice and is also bolded when selected.
                    Text(
                        t.label,
                        color = if (on) Accent.color else txtFaint,
                        fontSize = 10.5.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }
    }
}
