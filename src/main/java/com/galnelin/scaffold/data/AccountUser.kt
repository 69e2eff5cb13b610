/*
 * Holds the profile parsed by AccountApi.selfSync. isAdmin is true when role is 100 or more.
 */
package com.galnelin.scaffold.data

data class AccountUser(
    val username: String = "",
    val displayName: String = "",
    val email: String = "",
    val role: Int = 0,
    val quota: Long = 0,
    val usedQuota: Long = 0,
    val requestCount: Long = 0,
    val group: String = "",
) {
    val isAdmin get() = role >= 100
}
