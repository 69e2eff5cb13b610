/*
 * Renders the account screen as one scrollable Compose column whose content is read from AppState
 * on each composition. It shows the node rows and an optional error line, then either a login form
 * or the signed-in account's profile, balance, keys and models. Remembered local state holds the
 * typed credentials, a busy flag, the last error and whether the top-up sheet is open. Clicks
 * launch coroutines on the composition's scope that call accountLogin, switchNode, refreshTokens
 * and accountTopUp, and those report back through lambdas that set error or close the sheet. Quota
 * values are shown in dollars at 500000 units per dollar.
 */
package com.galnelin.scaffold.ui.screens

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galnelin.scaffold.data.AccountApi
import com.galnelin.scaffold.data.ApiToken
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.ui.theme.Accent
import com.galnelin.scaffold.ui.theme.err
import com.galnelin.scaffold.ui.theme.lineSoft
import com.galnelin.scaffold.ui.theme.ok
import com.galnelin.scaffold.ui.theme.panel
import com.galnelin.scaffold.ui.theme.panel2
import com.galnelin.scaffold.ui.theme.txt
import com.galnelin.scaffold.ui.theme.txtDim
import com.galnelin.scaffold.ui.theme.txtFaint
import kotlinx.coroutines.launch

/**
 * 账号与余额：节点切换、登录、余额与充值、API 密钥和可用模型。
 */
@Composable
fun AccountScreen() {
    val context = LocalContext.current
    // Coroutines launched from the click handlers below belong to this scope, so they are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Held with remember, so typed credentials survive recomposition but not the screen leaving
    // composition.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // True while a login coroutine runs; it disables the login button and switches its label.
    var busy by remember { mutableStateOf(false) }
    // A blank value means no error line is shown; each login attempt clears it first.
    var error by remember { mutableStateOf("") }
    var topUpOpen by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("账号与余额", color = txt, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "登录示例云 API 账号后，应用会自动获取专属密钥并指向账号的中转地址。不登录也可在「模型配置」里手动配置。",
            color = txtFaint, fontSize = 12.sp,
        )

        // 节点选择（线路切换）：切换只改请求入口。
        GlassSection("接入节点") {
            Text("两个域名指向同一套后端与同一个账号，切换只改请求入口。", color = txtFaint, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // One clickable row per node; the row whose id equals activeNodeId gets the accent
            // tint, border and the "当前" label.
            AppState.nodes.forEach { node ->
                val on = node.id == AppState.activeNodeId
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        .background(if (on) Accent.color.copy(alpha = 0.12f) else panel2, RoundedCornerShape(12.dp))
                        .border(1.dp, if (on) Accent.color.copy(alpha = 0.4f) else lineSoft, RoundedCornerShape(12.dp))
                        .clickable {
                            // The active node is updated on the click itself, and switchNode then
                            // runs later in a coroutine.
                            AppState.setActiveNode(node.id)
                            scope.launch { switchNode() }
                        }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(node.name, color = txt, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                        Text(node.baseUrl, color = txtFaint, fontSize = 11.sp)
                    }
                    if (on) Text("当前", color = Accent.color, fontSize = 11.5.sp)
                }
            }
        }

        // The error line sits above both branches, so login failures and top-up failures appear in
        // the same place.
        if (error.isNotBlank()) Text(error, color = err, fontSize = 12.5.sp)

        // Copied into a local so the else branch can use its properties without null checks
        // through a smart cast.
        val account = AppState.account
        if (account == null) {
            GlassSection("登录") {
                OutlinedTextField(username, { username = it }, modifier = Modifier.fillMaxWidth(), label = { Text("用户名") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(password, { password = it }, modifier = Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true)
                Spacer(Modifier.height(12.dp))
                // Enabled only when no login is running and both fields are non-blank.
                Button(
                    onClick = {
                        scope.launch {
                            busy = true; error = ""
                            // Only the username is trimmed. The login result and setters for error
                            // and both fields go to accountLogin, which decides what to report or
                            // reset.
                            accountLogin(
                                AccountApi.login(username.trim(), password),
                                onErr = { error = it }, usernameRef = { username = it }, passwordRef = { password = it },
                            )
                            // Reset only after accountLogin returns, so the button stays disabled
                            // for the whole attempt.
                            busy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(), enabled = !busy && username.isNotBlank() && password.isNotBlank(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Accent.color, contentColor = Color.White),
                ) { Text(if (busy) "登录中…" else "登录") }
            }
        } else {
            GlassSection("") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(44.dp).background(Accent.color.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Person, null, tint = Accent.color)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A blank display name falls back to the username.
                            Text(account.displayName.ifBlank { account.username }, color = txt, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            if (account.isAdmin) { Spacer(Modifier.width(6.dp)); Tag("管理员") }
                        }
                        Text("@${account.username}", color = txtFaint, fontSize = 12.sp)
                    }
                    // Clearing the account sends the next composition down the login branch, and
                    // clearing tokens keeps the old keys from showing for the next account.
                    TextButton(onClick = { AccountApi.logout(); AppState.account = null; AppState.tokens.clear() }) { Text("退出") }
                }
            }
            GlassSection("余额") {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // For example, a quota of 1250000 units is shown as "$2.50".
                    Stat("剩余额度", quota(account.quota))
                    Stat("已用额度", quota(account.usedQuota))
                }
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Stat("累计请求", account.requestCount.toString())
                    // A blank group is shown as "默认".
                    Stat("默认分组", account.group.ifBlank { "默认" })
                }
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Button(
                        onClick = { topUpOpen = true },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Accent.color, contentColor = Color.White),
                    ) { Text("充值") }
                    // Opens AccountApi.baseUrl in a viewer; runCatching drops any failure to start
                    // the activity, such as no app handling the link.
                    OutlinedButton(
                        onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AccountApi.baseUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } },
                        shape = RoundedCornerShape(10.dp),
                    ) { Text("查看流水") }
                }
            }
            GlassSection("API 密钥") {
                // With no tokens a placeholder line is shown; otherwise there is one TokenRow per
                // token.
                if (AppState.tokens.isEmpty()) Text("该账号还没有任何 API 密钥", color = txtFaint, fontSize = 13.sp)
                else AppState.tokens.forEach { TokenRow(it) }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = { scope.launch { refreshTokens() } }, shape = RoundedCornerShape(10.dp)) { Text("刷新密钥列表") }
            }
            GlassSection("可用模型") {
                val models = AppState.accountModels
                when {
                    // Null means the models have not been fetched yet, and an empty list means the
                    // fetch found none; the two are shown with different texts.
                    models == null -> Text("从账号拉取模型中…", color = txtFaint, fontSize = 13.sp)
                    models.isEmpty() -> Text("该账号暂无可用模型", color = txtFaint, fontSize = 13.sp)
                    else -> models.forEach { Text(it.id, color = txtDim, fontSize = 12.5.sp, modifier = Modifier.padding(vertical = 2.dp)) }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }

    // The sheet is composed only while topUpOpen is true. Dismissing it just clears the flag, and
    // a confirmed amount launches accountTopUp, which closes the sheet through onDone or puts its
    // failure into error.
    if (topUpOpen) {
        TopUpSheet(
            onDismiss = { topUpOpen = false },
            onConfirm = { amount ->
                scope.launch { accountTopUp(amount, context, onErr = { error = it }, onDone = { topUpOpen = false }) }
            },
        )
    }
}

/**
 * Stacks a small faint label above a larger bold value.
 */
@Composable
private fun Stat(label: String, value: String) {
    Column {
        Text(label, color = txtFaint, fontSize = 11.5.sp)
        Text(value, color = txt, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A token with status 1 counts as enabled and gets the green dot and the "启用" tag; any other
 * status gets a faint dot and no tag.
 */
@Composable
private fun TokenRow(t: ApiToken) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(if (t.status == 1) ok else txtFaint, CircleShape))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(t.name.ifBlank { "密钥 ${t.id}" }, color = txtDim, fontSize = 13.sp)
            // At most the first 20 characters of the key are shown, and the ellipsis is added even
            // to shorter keys.
            Text(t.key.take(20) + "…", color = txtFaint, fontSize = 11.sp)
        }
        if (t.status == 1) Tag("启用")
    }
}

/** 充值面板：快捷档 + 自定义金额，确认时按额度单位（每美元 500000）回传。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TopUpSheet(onDismiss: () -> Unit, onConfirm: (Long) -> Unit) {
    // The preset chips and the text field share this one string. A chip is highlighted only when
    // the string equals its label exactly, so "10" highlights a chip but "10.0" does not.
    var amount by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = panel) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("充值", color = txt, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("选择充值金额，或输入自定义金额。", color = txtFaint, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                listOf("10", "50", "100", "500").forEach { v ->
                    OutlinedButton(onClick = { amount = v }, shape = RoundedCornerShape(10.dp),
                        colors = if (amount == v) ButtonDefaults.outlinedButtonColors(containerColor = Accent.color.copy(alpha = 0.16f)) else ButtonDefaults.outlinedButtonColors()) { Text(v) }
                }
            }
            OutlinedTextField(amount, { amount = it }, modifier = Modifier.fillMaxWidth(), label = { Text("自定义金额（美元）") }, singleLine = true)
            Button(
                onClick = { amount.toLongOrNull()?.let { onConfirm(it * 500000L) } },
                modifier = Modifier.fillMaxWidth(), enabled = amount.toLongOrNull() != null,
                shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = Accent.color, contentColor = Color.White),
            ) { Text("确认充值") }
            Spacer(Modifier.height(8.dp))
        }
    }
}

// 额度单位：500000 = 1 美元
private fun quota(v: Long) = "$" + ("%.2f".format(v / 500_000.0))
