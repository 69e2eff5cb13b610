/*
 * Holds one chat turn: who sent it, its text, tool calls and attachments, and a random default id.
 */
package com.galnelin.scaffold.data

import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: Role,
    val text: String,
    val toolCalls: List<ToolCall> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    val streaming: Boolean = false,
)
