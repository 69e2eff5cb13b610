package com.galnelin.scaffold.data

/** token usage for a turn. */
data class TurnUsage(
    val promptTokens: Int = 0,
    val completionTokens: Int = 0,
    val cachedTokens: Int = 0,
) {
    /**
     * For example, 500 prompt plus 120 completion gives 620; cachedTokens is not added.
     */
    val total get() = promptTokens + completionTokens
    /** 0..100 cache-hit rate, or null if unknown. */
    val cacheHitRate: Int? get() = if (promptTokens <= 0) null else Math.round(cachedTokens * 100f / promptTokens)
}
