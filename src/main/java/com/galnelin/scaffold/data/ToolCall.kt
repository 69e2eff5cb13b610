/*
 * Immutable call record; only name and input lack defaults, the rest start empty, zero or false.
 */
package com.galnelin.scaffold.data

data class ToolCall(
    val name: String,
    val input: String,
    val output: String = "",
    val durationMs: Long = 0,
    val truncated: Boolean = false,
    val running: Boolean = false,
)
