/*
 * Groups a titled message list; id and updatedAt default to a new UUID and the current epoch
 * milliseconds at construction.
 */
package com.galnelin.scaffold.data

import java.util.UUID

data class Session(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val updatedAt: Long = System.currentTimeMillis(),
    val messages: List<ChatMessage> = emptyList(),
)
