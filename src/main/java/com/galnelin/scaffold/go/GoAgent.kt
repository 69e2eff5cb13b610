/*
 * Sends a prompt to the active provider's OpenAI-compatible chat endpoint in one blocking POST and
 * returns the reply text. complete throws on any failure, and ask turns every exception into a
 * message string.
 */
package com.galnelin.scaffold.go

import com.galnelin.scaffold.data.AppState
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * GoAgent — 模型推理入口。
 *
 * 把提示词发到当前提供商的 OpenAI 兼容接口（<baseUrl>/chat/completions），取回回答文本。
 */
object GoAgent {

    /** 推理后端是否可用：走用户自配的 OpenAI 兼容 API，恒为 true。 */
    const val available: Boolean = true

    /**
     * 让当前提供商的模型回答一段提示词。会阻塞到请求结束，须在后台线程调用。
     * 没有可用的提供商或请求失败时，返回一句说明原因的文字，不抛异常。
     */
    fun ask(prompt: String): String {
        val p = AppState.activeProvider
        // A blank base URL or model counts as no provider, but a blank API key is allowed.
        if (p == null || p.baseUrl.isBlank() || p.model.isBlank())
            return "（没有可用的模型提供商：请在「模型配置」里填写 Base URL 和模型名称）"
        return try {
            complete(p.baseUrl, p.apiKey, p.model, prompt)
        } catch (e: Exception) {
            "（请求失败：${e.message ?: e}）"
        }
    }

    private fun complete(baseUrl: String, apiKey: String, model: String, prompt: String): String {
        val body = JSONObject()
            .put("model", model)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
        val c = URL("${baseUrl.trimEnd('/')}/chat/completions").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.connectTimeout = 15_000; c.readTimeout = 120_000
        c.setRequestProperty("Content-Type", "application/json")
        // The header is sent only with a non-blank key, so servers that need no key also work.
        if (apiKey.isNotBlank()) c.setRequestProperty("Authorization", "Bearer $apiKey")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = c.responseCode
        // For status 400 and above the body comes from errorStream. If that stream is null, text
        // is empty.
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
        if (code >= 400) {
            // OpenAI-compatible servers put the reason in error.message.
            val msg = runCatching { JSONObject(text).getJSONObject("error").getString("message") }.getOrNull()
            // trim drops the trailing space when neither a message nor a body exists, leaving just
            // "HTTP 500".
            throw RuntimeException("HTTP $code ${msg ?: text}".trim())
        }
        // Only the first choice is read. A missing content yields an empty string, while a missing
        // choices array throws into ask's catch.
        return JSONObject(text).getJSONArray("choices").getJSONObject(0)
            .getJSONObject("message").optString("content", "")
    }
}
