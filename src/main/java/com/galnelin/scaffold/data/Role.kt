/*
 * Lists the three roles that a chat message can carry.
 */
package com.galnelin.scaffold.data

enum class Role { User, Assistant, System }
