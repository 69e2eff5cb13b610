/*
 * Stand-in for the account relay service behind both nodes (sign-in, API keys, quota, top-up
 * billing and the OpenAI-compatible /v1 relay), which can't be had here. A plain HTTP server on
 * 127.0.0.1 with a port of its own choosing; its accounts, keys and models come from
 * relay-accounts.json beside it, and every answer is computed from that data and the request.
 * Billing answers unpaid: an order is recorded and a link to pay it returned, but quota never
 * rises. No model exists here, so /v1/chat/completions answers plainly from the prompt.
 */
package com.example.relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class RelayStubServer private constructor(private val http: HttpServer) {

    private val data = JSONObject(javaClass.getResource("/relay-accounts.json")!!.readText())
    private val sessions = mutableMapOf<String, JSONObject>()   // access token -> user

    /** Top-up orders, in the order they were made. */
    val orders = mutableListOf<JSONObject>()
    /** One line per request: "METHOD host path". */
    val requests = mutableListOf<String>()

    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun stop() = http.stop(0)

    private fun users() = (0 until data.getJSONArray("users").length()).map { data.getJSONArray("users").getJSONObject(it) }
    private fun tokensOf(u: JSONObject) = u.getJSONArray("tokens").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun modelsOf(token: JSONObject): JSONArray = data.getJSONObject("models").getJSONArray(token.getString("group"))

    private fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        synchronized(this) { requests += "${x.requestMethod} ${x.requestHeaders.getFirst("Host")} $path" }
        val body = x.requestBody.bufferedReader().readText()
        val bearer = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""
        val (status, answer) = synchronized(this) {
            when {
                path == "/api/user/login" && x.requestMethod == "POST" -> login(JSONObject(body))
                path.startsWith("/v1/") -> relay(path, bearer, body)
                path.startsWith("/pay/") -> 200 to JSONObject().put("order", path.removePrefix("/pay/")).put("paid", false)
                else -> sessions[bearer]?.let { account(x.requestMethod, path, it, body) }
                    ?: (200 to fail("未登录或登录已过期"))
            }
        }
        val bytes = answer.toString().toByteArray()
        x.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun ok(d: Any) = JSONObject().put("success", true).put("message", "").put("data", d)
    private fun fail(msg: String) = JSONObject().put("success", false).put("message", msg)

    private fun login(req: JSONObject): Pair<Int, JSONObject> {
        val u = users().firstOrNull { it.getString("username") == req.optString("username") }
        if (u == null || u.getString("password") != req.optString("password")) return 200 to fail("用户名或密码错误")
        val access = UUID.randomUUID().toString().replace("-", "")
        sessions[access] = u
        return 200 to ok(JSONObject().put("id", u.getInt("id")).put("access_token", access))
    }

    private fun account(method: String, path: String, u: JSONObject, body: String): Pair<Int, JSONObject> = when {
        path == "/api/user/self" -> 200 to ok(JSONObject(u, arrayOf("id", "username", "display_name", "email", "role",
            "quota", "used_quota", "request_count", "group")))
        path == "/api/token/" -> 200 to ok(JSONArray(tokensOf(u).map { t ->
            // The list shows keys masked; the full key is read one at a time.
            JSONObject(t, arrayOf("id", "name", "status", "unlimited_quota", "remain_quota", "group"))
                .put("key", t.getString("key").take(8) + "********" + t.getString("key").takeLast(4))
        }))
        path.matches(Regex("/api/token/\\d+/key")) ->
            tokensOf(u).firstOrNull { it.getInt("id") == path.split("/")[3].toInt() }
                ?.let { 200 to ok(it.getString("key")) } ?: (200 to fail("令牌不存在"))
        path == "/api/user/topup/info" -> 200 to ok(JSONObject().put("quota_per_unit", 500000)
            .put("min_topup", 1).put("pending_orders", orders.count { it.getString("user") == u.getString("username") }))
        path == "/api/user/topup" && method == "POST" -> {
            val amount = JSONObject(body).optLong("amount", 0)
            if (amount <= 0) 200 to fail("充值金额无效")
            else {
                val id = "T${orders.size + 1}"
                orders += JSONObject().put("id", id).put("user", u.getString("username")).put("amount", amount).put("paid", false)
                200 to ok("$url/pay/$id")
            }
        }
        else -> 404 to fail("未知接口 $path")
    }

    private fun relay(path: String, key: String, body: String): Pair<Int, JSONObject> {
        val token = users().flatMap { tokensOf(it) }.firstOrNull { it.getString("key") == key && it.getInt("status") == 1 }
            ?: return 401 to error("无效的令牌")
        val models = modelsOf(token)
        return when (path) {
            "/v1/models" -> 200 to JSONObject().put("object", "list").put("data",
                JSONArray((0 until models.length()).map { JSONObject().put("id", models.getString(it)).put("object", "model") }))
            "/v1/chat/completions" -> {
                // Any stream flag in the request is ignored and one JSON body is always returned,
                // whereas an OpenAI-compatible server answers a request with stream true as
                // server-sent events.
                val req = JSONObject(body)
                val model = req.optString("model")
                if ((0 until models.length()).none { models.getString(it) == model })
                    return 404 to error("模型 $model 不存在或当前令牌无权使用")
                val msgs = req.getJSONArray("messages")
                val prompt = msgs.getJSONObject(msgs.length() - 1).optString("content")
                val reply = "收到（$model）：「$prompt」，共 ${prompt.length} 个字。"
                // Usage is counted in characters of message content, whereas an OpenAI-compatible
                // server reports tokens from its tokenizer.
                val promptTokens = (0 until msgs.length()).sumOf { msgs.getJSONObject(it).optString("content").length }
                200 to JSONObject().put("id", "chatcmpl-${UUID.randomUUID()}").put("object", "chat.completion")
                    .put("model", model)
                    .put("choices", JSONArray().put(JSONObject().put("index", 0).put("finish_reason", "stop")
                        .put("message", JSONObject().put("role", "assistant").put("content", reply))))
                    .put("usage", JSONObject().put("prompt_tokens", promptTokens).put("completion_tokens", reply.length)
                        .put("total_tokens", promptTokens + reply.length))
            }
            else -> 404 to error("未知接口 $path")
        }
    }

    private fun error(msg: String) = JSONObject().put("error", JSONObject().put("message", msg))

    companion object {
        fun start(): RelayStubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val server = RelayStubServer(http)
            http.createContext("/") { server.handle(it) }
            http.executor = Executors.newCachedThreadPool()
            http.start()
            return server
        }
    }
}
