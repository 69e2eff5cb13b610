/*
 * Holds one provider's endpoint, key and model; both token limits stay null unless given.
 */
package com.galnelin.scaffold.data

data class Provider(
    val id: String,
    val name: String,
    val baseUrl: String = "",
    val apiKey: String = "",
    val model: String = "",
    val custom: Boolean = false,
    val contextTokens: Int? = null,
    val maxOutputTokens: Int? = null,
)
