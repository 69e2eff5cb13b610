/*
 * Pairs a node's id and display name with its base URL.
 */
package com.galnelin.scaffold.data

data class Node(
    val id: String,
    val name: String,
    val baseUrl: String,
)
