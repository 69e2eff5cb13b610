/*
 * Holds the app's whole in-memory state as one singleton: chat sessions and their messages,
 * settings, providers, nodes, and plain lists for tokens, models, memories, skills and queued
 * attachments. Each session, settings, provider or node mutator changes the state and then calls
 * notifyChanged, so registered screens re-read it on the main thread. Sessions and messages are
 * replaced with copies at their list index, not edited in place. Active selections are stored as
 * ids and resolved by lookup on each read.
 */
package com.galnelin.scaffold.data

import android.os.Handler
import android.os.Looper
import java.util.Calendar

/** Single-source in-memory state + tiny observer so screens stay in sync. */
object AppState {
    private val listeners = mutableListOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Removal uses equality, so a caller must keep and pass the same function object it added.
     */
    fun addListener(l: () -> Unit) { listeners += l }
    fun removeListener(l: () -> Unit) { listeners -= l }
    fun notifyChanged() {
        // Snapshot + main-thread dispatch: listeners may remove themselves during their
        // own callback, and notifications may come from background threads; a failing
        // listener does not stop the others.
        val snapshot = listeners.toList()
        main.post { snapshot.forEach { l -> runCatching { l() } } }
    }

    var account: AccountUser? = null
    val loggedIn: Boolean get() = account != null
    /** Root detection result; null = not known yet. */
    var suDetected: Boolean? = null
    /** Latest per-turn usage. */
    var turnUsage: TurnUsage? = null
    /**
     * Writable only here, so settings change through updateSettings, setActiveProvider and
     * setActiveNode, and each of these notifies.
     */
    var settings: Settings = Settings()
        private set

    // --- sessions ---
    val sessions = mutableListOf<Session>()
    /**
     * An empty id matches no session, so activeSession is null and addMessage and compressContext
     * return without doing anything.
     */
    var activeSessionId: String = ""

    val activeSession: Session?
        get() = sessions.firstOrNull { it.id == activeSessionId }

    val activeMessages: List<ChatMessage>
        get() = activeSession?.messages ?: emptyList()

    fun startNewSession() {
        val s = Session(title = "新对话")
        // Inserting at index 0 keeps the list newest-first, and deleteSession relies on that when
        // it picks the first remaining session.
        sessions.add(0, s)
        activeSessionId = s.id
        notifyChanged()
    }

    fun selectSession(id: String) {
        activeSessionId = id
        notifyChanged()
    }

    fun renameSession(id: String, title: String) {
        val i = sessions.indexOfFirst { it.id == id }
        if (i >= 0) {
            // A blank title is stored as the placeholder text instead, so a session never shows an
            // empty name.
            sessions[i] = sessions[i].copy(title = title.ifBlank { "未命名" })
            notifyChanged()
        }
    }

    fun deleteSession(id: String) {
        sessions.removeAll { it.id == id }
        if (activeSessionId == id) {
            // When the active session is deleted, the first remaining session becomes active, or
            // no session if the list is now empty.
            activeSessionId = sessions.firstOrNull()?.id ?: ""
        }
        notifyChanged()
    }

    /** Wipe all local chat sessions. */
    fun clearAllSessions() {
        sessions.clear()
        activeSessionId = ""
        notifyChanged()
    }

    fun addMessage(msg: ChatMessage) {
        val i = sessions.indexOfFirst { it.id == activeSessionId }
        if (i < 0) return
        val s = sessions[i]
        val newMsgs = s.messages + msg
        // The title is taken from the first 20 characters of a user message only when it is the
        // session's first message. Later messages keep the existing title.
        sessions[i] = s.copy(
            messages = newMsgs,
            updatedAt = System.currentTimeMillis(),
            title = if (s.messages.isEmpty() && msg.role == Role.User)
                msg.text.take(20) else s.title,
        )
        notifyChanged()
    }

    /** Session → markdown. */
    fun exportActiveSession(): String {
        val s = activeSession ?: return ""
        val sb = StringBuilder("# ${s.title}\n\n")
        for (m in s.messages) {
            val who = when (m.role) {
                Role.User -> "我"
                Role.Assistant -> "GalneLin"
                Role.System -> "系统"
            }
            sb.append("## $who\n").append(m.text).append("\n\n")
        }
        return sb.toString()
    }

    /** 压缩上下文: keep the 6 newest messages, fold the rest into a marker. */
    fun compressContext() {
        val i = sessions.indexOfFirst { it.id == activeSessionId }
        if (i < 0) return
        val s = sessions[i]
        // With 10 messages, the last 6 are kept and dropped is 4, leaving 7 entries with the
        // System marker first. An earlier marker counts as a message and can be folded again.
        if (s.messages.size <= 6) return
        val keep = s.messages.takeLast(6)
        val dropped = s.messages.size - 6
        sessions[i] = s.copy(
            messages = listOf(
                ChatMessage(role = Role.System, text = "（已压缩 $dropped 条较早消息）")
            ) + keep,
            updatedAt = System.currentTimeMillis(),
        )
        notifyChanged()
    }

    fun updateSettings(new: Settings) {
        settings = new
        notifyChanged()
    }

    // --- providers: account provider is built-in & undeletable ---
    val providers = mutableListOf(
        Provider(id = "account", name = "账号提供商", baseUrl = "", apiKey = "")
    )
    var activeProviderId: String = "account"

    val activeProvider: Provider?
        get() = providers.firstOrNull { it.id == activeProviderId }

    fun setActiveProvider(id: String) {
        activeProviderId = id
        // The id is also copied into settings, so the choice travels with the settings object.
        settings = settings.copy(activeProviderId = id)
        notifyChanged()
    }

    fun upsertProvider(p: Provider) {
        val i = providers.indexOfFirst { it.id == p.id }
        // An existing id is replaced at its current position, and a new id is appended at the end.
        if (i >= 0) providers[i] = p else providers += p
        notifyChanged()
    }

    fun deleteProvider(id: String) {
        // The built-in "account" provider is never removed. If the active provider is deleted, the
        // active id falls back to it.
        if (id == "account") return
        providers.removeAll { it.id == id }
        if (activeProviderId == id) setActiveProvider("account")
        notifyChanged()
    }

    // --- nodes: 域名可选 ---
    val nodes = mutableListOf(
        Node("main", "主节点", "https://main-node.example"),
        Node("alt", "备用节点", "https://alt-node.example"),
    )
    var activeNodeId: String = "main"

    /**
     * Falls back to the first node for an unknown id, so this relies on nodes holding at least one
     * entry.
     */
    val activeNode: Node
        get() = nodes.firstOrNull { it.id == activeNodeId } ?: nodes[0]

    fun setActiveNode(id: String) {
        activeNodeId = id
        settings = settings.copy(nodeId = id)
        notifyChanged()
    }

    // --- tokens / models / memory / skills ---
    val tokens = mutableListOf<ApiToken>()
    val accountModels = mutableListOf<String>()
    val memories = mutableListOf<Pair<String, String>>()
    val skills = mutableListOf<String>()
    /** Attachments queued for the next message. */
    val attachments = mutableListOf<Attachment>()

    /**
     * 按日期分组：今天 / 昨天 / 更早.
     */
    fun groupedSessions(): List<Pair<String, List<Session>>> {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val todayStart = cal.timeInMillis
        // One calendar day back from local midnight, which is 23 or 25 h across a daylight-saving
        // change.
        cal.add(Calendar.DAY_OF_MONTH, -1)
        // A session updated at 23:00 the previous day falls in yesterday. Any timestamp at or
        // after local midnight, including future ones, counts as today.
        val yesterdayStart = cal.timeInMillis

        val today = sessions.filter { it.updatedAt >= todayStart }
        val yesterday = sessions.filter {
            it.updatedAt in yesterdayStart until todayStart
        }
        val older = sessions.filter { it.updatedAt < yesterdayStart }

        // Empty groups are left out, and sessions inside each group keep the order of the sessions
        // list.
        return buildList {
            if (today.isNotEmpty()) add("今天" to today)
            if (yesterday.isNotEmpty()) add("昨天" to yesterday)
            if (older.isNotEmpty()) add("更早" to older)
        }
    }
}
