/*
 * Client for the active node's account HTTP API, covering login, the current user, token listing
 * and key lookup, model listing and top-up. The object holds the access token and user id. Login
 * sets them, and get and post send the token as a Bearer header whenever it is non-blank, so
 * authenticated calls need a prior successful login. Each public call runs on a cached thread pool
 * through async and reports a Result on the main looper, with network, HTTP and JSON errors
 * arriving as failures.
 */
package com.galnelin.scaffold.data

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** 账号 API：登录、令牌列表、查看密钥、列模型。 */
object AccountApi {

    /**
     * The base URL is read on every request, so changing the active node affects the next call.
     */
    private fun baseUrl(): String = AppState.activeNode.baseUrl
    private var accessToken: String = ""
    private var userId: Int = 0

    /**
     * Only checks the locally held token. The server is not asked.
     */
    val loggedIn: Boolean get() = accessToken.isNotBlank()

    fun login(username: String, password: String, cb: (Result<AccountUser>) -> Unit) = async(cb) {
        val body = JSONObject().apply {
            put("username", username); put("password", password)
        }
        val obj = JSONObject(post("/api/user/login", body))
        // A missing or false success flag counts as failure. The server message is used, or a
        // fallback.
        if (!obj.optBoolean("success", false))
            throw RuntimeException(obj.optString("message", "登录失败"))
        val d = obj.getJSONObject("data")
        // The token is stored before selfSync runs so that request carries it. Login's result is
        // the profile from selfSync.
        accessToken = d.optString("access_token", "")
        userId = d.optInt("id", 0)
        selfSync()
    }

    fun self(cb: (Result<AccountUser>) -> Unit) = async(cb) { selfSync() }

    private fun selfSync(): AccountUser {
        val obj = JSONObject(get("/api/user/self"))
        if (!obj.optBoolean("success", false))
            throw RuntimeException(obj.optString("message", "读取账号失败"))
        val d = obj.getJSONObject("data")
        return AccountUser(
            username = d.optString("username", ""),
            displayName = d.optString("display_name", d.optString("username", "")),
            email = d.optString("email", ""),
            role = d.optInt("role", 0),
            quota = d.optLong("quota", 0),
            usedQuota = d.optLong("used_quota", 0),
            requestCount = d.optLong("request_count", 0),
            group = d.optString("group", ""),
        )
    }

    fun tokens(cb: (Result<List<ApiToken>>) -> Unit) = async(cb) {
        // Only the first page of up to 100 tokens is fetched. A missing data array gives an empty
        // list, not an error.
        val obj = JSONObject(get("/api/token/?p=0&size=100"))
        val arr = obj.optJSONArray("data") ?: return@async emptyList()
        val list = mutableListOf<ApiToken>()
        for (i in 0 until arr.length()) {
            val t = arr.getJSONObject(i)
            list.add(
                ApiToken(
                    id = t.optInt("id", 0),
                    name = t.optString("name", ""),
                    key = t.optString("key", ""),
                    status = t.optInt("status", 1),
                    unlimitedQuota = t.optBoolean("unlimited_quota", false),
                    remainQuota = t.optLong("remain_quota", 0),
                    group = t.optString("group", ""),
                )
            )
        }
        list
    }

    fun tokenKey(id: Int, cb: (Result<String>) -> Unit) = async(cb) {
        // No success check is made. An absent data field yields an empty string.
        JSONObject(get("/api/token/$id/key")).optString("data", "")
    }

    fun models(apiKey: String, cb: (Result<List<String>>) -> Unit) = async(cb) {
        // Authenticates with the given API key instead of the access token, so it bypasses get.
        // Its read timeout is 20 s rather than 30 s.
        val c = URL("${baseUrl()}/v1/models").openConnection() as HttpURLConnection
        c.requestMethod = "GET"
        c.setRequestProperty("Authorization", "Bearer $apiKey")
        c.connectTimeout = 15_000; c.readTimeout = 20_000
        val text = c.inputStream.bufferedReader().readText()
        // Entries without an id become empty strings.
        val arr = JSONObject(text).optJSONArray("data") ?: return@async emptyList()
        (0 until arr.length()).map { arr.getJSONObject(it).optString("id", "") }
    }

    /** 获取充值信息。 */
    fun topUpInfo(cb: (Result<JSONObject>) -> Unit) = async(cb) {
        // Returns the raw response without checking success.
        JSONObject(get("/api/user/topup/info"))
    }

    /** 创建充值订单。 */
    fun createTopUp(amount: Long, cb: (Result<String>) -> Unit) = async(cb) {
        val body = JSONObject().apply { put("amount", amount) }
        val obj = JSONObject(post("/api/user/topup", body))
        if (!obj.optBoolean("success", false))
            throw RuntimeException(obj.optString("message", "创建订单失败"))
        // Returns data as a string, or empty when it is absent.
        obj.optString("data", "")
    }

    /**
     * Clears only the local state. No request is sent.
     */
    fun logout() { accessToken = ""; userId = 0 }

    private fun post(path: String, body: JSONObject): String {
        val url = URL("${baseUrl()}$path")
        val c = url.openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.connectTimeout = 15_000; c.readTimeout = 30_000
        c.setRequestProperty("Content-Type", "application/json")
        if (accessToken.isNotBlank())
            c.setRequestProperty("Authorization", "Bearer $accessToken")
        // The body is written as UTF-8, which is the default for Kotlin's toByteArray.
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        // On a 4xx or 5xx status, inputStream throws an IOException, which async turns into a
        // failure.
        return c.inputStream.bufferedReader().readText()
    }

    private fun get(path: String): String {
        val c = URL("${baseUrl()}$path").openConnection() as HttpURLConnection
        c.requestMethod = "GET"
        c.connectTimeout = 15_000; c.readTimeout = 30_000
        c.setRequestProperty("Content-Type", "application/json")
        if (accessToken.isNotBlank())
            c.setRequestProperty("Authorization", "Bearer $accessToken")
        return c.inputStream.bufferedReader().readText()
    }

    /**
     * Creates threads on demand and reuses idle ones. It is never shut down.
     */
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    private fun <T> async(cb: (Result<T>) -> Unit, block: () -> T) {
        pool.execute {
            // runCatching converts any exception into Result.failure. The callback then runs on
            // the main thread, so it may touch views.
            val r = runCatching { block() }
            Handler(Looper.getMainLooper()).post { cb(r) }
        }
    }
}
