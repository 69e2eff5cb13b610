package com.galnelin.scaffold.go

/**
 * GoAgent — Go 核心的接口占位。
 *
 * 真正的模型推理后端尚未接入，这里只做接口与占位。
 */
object GoAgent {

    /** Go 内核是否可用（当前未接，恒为 false）。 */
    const val available: Boolean = false

    /**
     * 让 Go 内核回答一段提示词。未接入时返回明确的占位文案。
     */
    fun ask(prompt: String): String {
        // The prompt is ignored; every call returns this fixed placeholder.
        return "（Go 核心未接入，暂无模型回复）"
    }
}
