/*
 * Each of the three sandbox modes carries a wire string plus a display label and description.
 */
package com.galnelin.scaffold.data

enum class SandboxMode(val wire: String, val label: String, val desc: String) {
    ReadOnly("read-only", "只读", "写入与命令工具不可用"),
    WorkspaceWrite("workspace-write", "工作区写入", "文件按工作区限制"),
    FullAccess("danger-full-access", "完全访问", "允许更广的本机访问"),
}
