/*
 * Lists the bottom tabs; the declaration order sets their order in the bar, and label is the text
 * each cell shows.
 */
package com.galnelin.scaffold.ui

/** 底部 Tab */
enum class Tab(val label: String) {
    Home("首页"),
    Skills("Skills"),
    Models("模型配置"),
    Account("账号"),
    Settings("设置")
}
