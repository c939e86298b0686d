/*
 * Follows a speaker through a tokenized script by matching the tail of each live recognition
 * result against script tokens near a cursor. onAsrResult tokenizes the spoken text and scores
 * short windows against tokens ahead of the cursor. It then moves the cursor only forward, either
 * on repeated agreement or on a large jump. currentPositions reports each token's character range
 * as spoken, current or pending relative to the cursor, and reset clears all tracking state.
 */
package com.evneza.train.asr

import kotlin.math.max
import kotlin.math.min

/**
 * 滑窗追踪：把实时 ASR 识别出的"刚说完的文本"对齐到字幕 token 流上，
 * 输出"已说过 / 刚说的这个词 / 待说"三段以及当前光标。
 *
 * 基于逐 token 的相似度打分，并要求新位置**不能回退**。
 */
class WordTracker(
    private val tokens: List<ScriptTokenizer.Token>,
) {
    enum class WordState { SPOKEN, CURRENT, PENDING }

    /** lastBest 是上一轮的最优位置；confCount 是连续命中同一位置的次数。
     *  累计到 >=2 次才落位，过滤偶发误识别。 */
    private var cursor: Int = -1      // -1 = 还没开始
    private var lastBest: Int = -1
    private var confCount: Int = 0

    /**
     * Finds the best-scoring start index, drops it if the score is below 0.4, and then decides
     * whether to move the cursor. Blank input, an empty script or input with no usable tokens
     * changes nothing.
     */
    fun onAsrResult(spoken: String) {
        if (spoken.isBlank() || tokens.isEmpty()) return
        val spokenTokens = tokenizeSpoken(spoken)
        if (spokenTokens.isEmpty()) return

        val windowLen = min(spokenTokens.size, 6)
        var bestIdx = -1
        var bestScore = 0f
        val searchStart = max(0, cursor)
        // Only about 20 tokens from the cursor are searched. With cursor -1, candidates are
        // indices 0 to 18.
        val searchEnd = min(tokens.size, cursor + 20)

        // Windows of 3 to 6 tokens (fewer if the speech is shorter) are always taken from the end
        // of the spoken tokens, so the latest words drive the match.
        for (windowSize in min(3, windowLen)..windowLen) {
            val windowStart = spokenTokens.size - windowSize
            for (i in searchStart until searchEnd) {
                val matchLen = min(windowSize, searchEnd - i)
                if (matchLen <= 0) continue
                var score = 0f
                for (k in 0 until matchLen) {
                    val si = i + k
                    if (si >= tokens.size || windowStart + k >= spokenTokens.size) break
                    score += matchCharScore(spokenTokens[windowStart + k], tokens[si].text)
                }
                val rate = score / matchLen
                val jumpPenalty = (i - cursor).coerceAtLeast(0)
                // Jumps past 4 tokens lose 0.05 per extra token. For example, a rate of 0.8 at
                // cursor+10 becomes 0.8 − 6·0.05 = 0.5.
                val penalized = if (jumpPenalty > 4) rate - (jumpPenalty - 4) * 0.05f else rate
                if (penalized > bestScore) {
                    bestScore = penalized
                    bestIdx = i
                }
            }
        }

        // 相似度至少 0.4 才考虑
        if (bestIdx < 0 || bestScore < 0.4f) return

        // 单调性：绝不允许光标回退，否则丢弃本次结果（保持稳定）
        if (bestIdx < cursor) return

        // 同一候选重复命中才落位；新候选若前跳超过 4 个 token 则直接落位
        if (bestIdx == lastBest) {
            // A new candidate sets confCount to 0, so the cursor moves there on the third
            // consecutive result at that same index.
            confCount++
            if (confCount >= 2) cursor = bestIdx
        } else {
            confCount = 0
            lastBest = bestIdx
            // Example: with cursor 10, a new best of 16 moves the cursor at once, while a new best
            // of 13 only becomes the candidate.
            if (bestIdx > cursor + 4) cursor = bestIdx
            // 否则：只更新 lastBest 作为候选，等下一次确认
        }
    }

    /**
     * Puts the tracker back to its before-start state, so every token reads as pending.
     */
    fun reset() {
        cursor = -1
        confCount = 0
        lastBest = -1
    }

    data class Position(val start: Int, val end: Int, val state: WordState)

    /**
     * Builds a new list on each call. While cursor is -1, every token is PENDING.
     */
    fun currentPositions(): List<Position> {
        val out = ArrayList<Position>(tokens.size)
        for (i in tokens.indices) {
            val state = when {
                i < cursor -> WordState.SPOKEN
                i == cursor -> WordState.CURRENT
                else -> WordState.PENDING
            }
            out.add(Position(tokens[i].startChar, tokens[i].endChar, state))
        }
        return out
    }

    fun currentCursor(): Int = cursor
    fun size(): Int = tokens.size

    /**
     * 把识别出的"话语"切成 token——中文逐字符 + 英文按整词。
     */
    private fun tokenizeSpoken(text: String): List<String> {
        val list = ArrayList<String>()
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            if (ch.isWhitespace()) { i++; continue }
            // Each character in this CJK ideograph range becomes its own token.
            if (ch.code in 0x4E00..0x9FFF) {
                list.add(ch.toString()); i++
                continue
            }
            // A run that starts with any other letter or digit continues through every following
            // letter or digit, CJK ones included, until a non-alphanumeric character.
            if (ch.isLetterOrDigit()) {
                val start = i
                while (i < text.length && text[i].isLetterOrDigit()) i++
                list.add(text.substring(start, i))
                continue
            }
            i++ // skip punctuation
        }
        return list
    }

    /**
     * 单个 token 的相似度：完全相同 → 1；互相包含 → 0.6；都是单字但不同 → 0.25；否则 0。
     */
    private fun matchCharScore(a: String, b: String): Float {
        if (a.equals(b, ignoreCase = true)) return 1f
        if (a.length == 1 && b.length == 1) return 0.25f
        if (!a.contains(b, ignoreCase = true) && !b.contains(a, ignoreCase = true)) return 0f
        return 0.6f
    }
}
