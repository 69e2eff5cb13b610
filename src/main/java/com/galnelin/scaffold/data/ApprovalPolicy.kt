package com.galnelin.scaffold.data

/** Approval policy with its wire value and display label. */
enum class ApprovalPolicy(val wire: String, val label: String) {
    /**
     * Declaration order fixes the ordinals and the order of entries.
     */
    Ask("ask", "每次询问"),
    Never("never", "自动执行"),
}
