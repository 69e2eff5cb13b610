/*
 * Immutable settings record whose fields all have defaults, so a bare Settings() is a valid
 * starting state.
 */
package com.galnelin.scaffold.data

/** security posture, appearance and active provider */
data class Settings(
    val sandbox: SandboxMode = SandboxMode.WorkspaceWrite,
    val approval: ApprovalPolicy = ApprovalPolicy.Ask,
    val useRoot: Boolean = false,
    val accentId: String = "ice",
    val liquidGlass: Boolean = true,
    val stream: Boolean = true,
    val workspace: String = "",
    val activeProviderId: String = "",
    val nodeId: String = "main",
) {
    /**
     * True once the provider id holds any non-whitespace character; the empty default reads as
     * unconfigured.
     */
    val configured: Boolean get() = activeProviderId.isNotBlank()
}
