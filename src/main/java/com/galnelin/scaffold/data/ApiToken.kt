package com.galnelin.scaffold.data

/** Account access token (API key). */
data class ApiToken(
    val id: Int,
    val name: String,
    val key: String,
    val status: Int = 1,
    val unlimitedQuota: Boolean = false,
    val remainQuota: Long = 0L,
    val group: String = "",
)
