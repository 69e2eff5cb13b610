/*
 * Robolectric tests for the account tab. Each test opens the app on that tab and drives the login
 * form and buttons through TestApp helpers. It then checks the rendered texts, AppState, and the
 * requests and orders recorded by the relay. Logins count as finished only once
 * AppState.accountModels fills. The last test calls AccountApi directly through await, so its
 * error results can be checked without the UI.
 */
package com.galnelin.scaffold

import android.content.Intent
import android.widget.EditText
import com.galnelin.scaffold.TestApp.await
import com.galnelin.scaffold.TestApp.byText
import com.galnelin.scaffold.TestApp.click
import com.galnelin.scaffold.TestApp.relay
import com.galnelin.scaffold.TestApp.texts
import com.galnelin.scaffold.data.AccountApi
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.ui.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var c: ActivityController<MainActivity>

    @Before
    fun openAccountTab() {
        c = TestApp.launch()
        TestApp.tab(c, Tab.Account)
    }
    private val root get() = TestApp.root(c)

    private fun typeLogin(user: String, pass: String) {
        // Assumes the first two EditText views in the tree are the username and the password
        // fields, in that order.
        val fields = TestApp.all(root).filterIsInstance<EditText>()
        fields[0].setText(user); fields[1].setText(pass)
        click(root, "登录")
    }

    private fun login(user: String = "alice", pass: String = "alice-pass") {
        typeLogin(user, pass)
        // Waits for a non-empty model list rather than for AppState.account, so callers also see
        // the models from after login.
        TestApp.waitUntil { AppState.accountModels.isNotEmpty() }
    }

    private fun account() = AppState.providers.first { it.id == "account" }

    @Test
    fun loginShowsTheAccountAndPointsTheAccountProviderAtIt() {
        // The padded username checks that input is trimmed, since the screen then shows @alice and
        // the account's data.
        login(" alice ")
        val t = texts(root)
        assertTrue(t.containsAll(listOf("Alice", "@alice", "$2.50", "$0.50", "42", "default", "手机", "密钥 12", "gpt-4o-mini", "deepseek-chat")))
        // Exactly one token row is shown as enabled.
        assertEquals(1, t.count { it == "启用" })
        // The key is shown masked on screen, while the provider stores the full key, as the last
        // assertion checks.
        assertTrue(t.contains("sk-alice********1c6d…"))
        assertFalse(t.contains("管理员"))
        assertEquals("${relay.url}/v1", account().baseUrl)
        assertEquals("sk-alice-phone-7f3k2m9q4x8b1c6d", account().apiKey)
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndBlankFieldsSendNothing() {
        // An empty password must send nothing, so the relay's request count stays the same.
        val before = relay.requests.size
        typeLogin("alice", "")
        assertEquals(before, relay.requests.size)
        typeLogin("alice", "nope")
        TestApp.waitUntil { texts(root).contains("用户名或密码错误") }
        assertNull(AppState.account)
        byText(root, "登录")
    }

    @Test
    fun nodeSwitchMovesLaterRequestsAndTheProviderAddress() {
        login()
        (byText(root, "备用节点").parent.parent as android.view.View).performClick(); TestApp.idle()
        // After switching, baseUrl uses localhost plus the relay's port instead of relay.url,
        // which shows the provider follows the active node.
        assertEquals("alt", AppState.activeNodeId)
        assertEquals("http://localhost:${relay.port}/v1", account().baseUrl)
        // Tokens are cleared so the wait below can pass only after a fresh fetch.
        AppState.tokens.clear()
        val before = relay.requests.size
        click(root, "刷新密钥列表")
        TestApp.waitUntil { AppState.tokens.size == 2 }
        // The first request after the click must go to the alt node's host.
        assertEquals("GET localhost:${relay.port} /api/token/", relay.requests[before])
    }

    @Test
    fun topUpOpensThePaymentLinkAndQuotaStaysUnpaid() {
        login()
        click(root, "充值")
        click(TestApp.dialog(), "50")
        click(TestApp.dialog(), "确认充值")
        val shadow = shadowOf(c.get())
        var opened: Intent? = null
        TestApp.waitUntil { opened = shadow.nextStartedActivity; opened != null }
        val order = relay.orders.last()
        // 25_000_000 is 50 × 500000, the quota_per_unit asserted in accountApiErrorPaths.
        assertEquals(25_000_000L, order.getLong("amount"))
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("${relay.url}/pay/${order.getString("id")}", opened.dataString)
        // Quota read back from the server is still 1_250_000 after the payment link opens, so
        // creating an order alone adds nothing.
        assertEquals(1_250_000L, await { AccountApi.self(it) }.getOrThrow().quota)

        click(root, "查看流水")
        assertEquals(relay.url, shadow.nextStartedActivity.dataString)
    }

    @Test
    fun logoutReturnsToTheFormAndAnAdminIsTagged() {
        login()
        click(root, "退出")
        assertNull(AppState.account)
        assertFalse(AccountApi.loggedIn)
        assertTrue(AppState.tokens.isEmpty())
        // The model list is cleared by hand so the wait inside login() cannot pass on the previous
        // user's models.
        AppState.accountModels.clear()
        login("admin", "admin-pass")
        assertTrue(texts(root).containsAll(listOf("管理员", "@admin", "vip", "claude-sonnet")))
    }

    @Test
    fun accountApiErrorPaths() {
        // Logged out: the server answers without a data array, which is an empty list.
        assertEquals(emptyList<Any>(), await { AccountApi.tokens(it) }.getOrThrow())
        // While logged out, self fails, and the failure carries the server's message.
        assertEquals("未登录或登录已过期", await { AccountApi.self(it) }.exceptionOrNull()!!.message)
        // An HTTP error status reaches the callback as a failure.
        assertTrue(await { AccountApi.models("sk-wrong", it) }.isFailure)
        login()
        assertEquals(500000, await { AccountApi.topUpInfo(it) }.getOrThrow().getJSONObject("data").getInt("quota_per_unit"))
        // A zero amount is rejected, and the server's message becomes the failure message.
        assertEquals("充值金额无效", await { AccountApi.createTopUp(0, it) }.exceptionOrNull()!!.message)
    }
}
