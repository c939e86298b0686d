/*
 * Scores a speech transcript with local rules. It counts lexicon and keyword hits, turns them into
 * six dimension scores and combines them into a weighted total. analyze is the only entry point:
 * it reads word lists from EmotionLexicon and the keyword arrays here, then packs counts, flags
 * and dimension scores into a SpeechAnalysis. Nothing is kept between calls.
 */
package com.evneza.train.scoring

import com.evneza.train.lexicon.EmotionLexicon

object Scorer {
    private val CONCLUSION = arrayOf("所以", "总之", "核心", "归根结底", "总结", "一句话", "因此")
    private val EXAMPLE = arrayOf("比如", "例如", "举个例子", "比方说", "就像")
    private val CTA = arrayOf("点赞", "关注", "评论", "转发", "收藏", "关注我", "评论区")
    private val PUNCHLINE = arrayOf("记住", "其实", "你会发现", "相信我", "永远", "千万别", "一定")

    /**
     * A negative coverage means no follow-along coverage is available; the follow dimension then
     * falls back to structure, and short input is capped at 55.
     */
    fun analyze(text: String, durationSec: Int, scriptText: String = "", coverage: Float = -1f): SpeechAnalysis {
        val fillerCount = countHits(text, EmotionLexicon.FILLER_WORDS)
        val hedgeCount = countHits(text, EmotionLexicon.HEDGE_WORDS)
        // Each vague key counts once however often it appears, unlike the repeated counting in
        // countHits.
        val vagueHits = EmotionLexicon.VAGUE_TO_PRECISE.keys.filter { text.contains(it) }
        val charCount = text.replace(" ", "").replace("\n", "").length
        // For example, 100 characters in 30 seconds gives 200 per minute, which density maps to
        // 90; a zero duration gives 0, which density maps to 60.
        val speedPerMin = if (durationSec > 0) (charCount * 60.0 / durationSec).toInt() else 0

        val hasConclusion = CONCLUSION.any { text.contains(it) }
        val hasExample = EXAMPLE.any { text.contains(it) }
        val hasCta = CTA.any { text.contains(it) }
        val hasPunchline = PUNCHLINE.any { text.contains(it) }

        val structure = when {
            hasConclusion && hasExample -> 88
            hasConclusion || hasExample -> 74
            else -> 55
        }
        // Each hedge word costs 6 points, so 3 hedges give 82, clamped to 30..98.
        val direct = (100 - hedgeCount * 6).coerceIn(30, 98)
        val noFiller = (100 - fillerCount * 5).coerceIn(20, 100)
        val density = when {
            speedPerMin == 0 -> 60
            // The narrow band is tested first, so only 110..139 and 231..260 reach the 75 branch.
            speedPerMin in 140..230 -> 90
            speedPerMin in 110..260 -> 75
            else -> 58
        }
        val vocab = (100 - vagueHits.size * 8).coerceIn(40, 96)
        val hook = when {
            hasCta && hasPunchline -> 92
            hasCta || hasPunchline -> 82
            else -> 66
        }

        // 跟读完成度权重 40%，取自跟读覆盖率；没有覆盖率（coverage < 0）时按结构完整度兜底
        val follow = if (coverage >= 0f) (coverage * 100).toInt().coerceIn(0, 100) else structure
        val dims = mapOf(
            "跟读完成度" to follow,
            "表达直接" to direct,
            "无口头禅" to noFiller,
            "语速密度" to density,
            "词汇精准" to vocab,
            "亮点收尾" to hook
        )
        // The weights sum to 100 and integer division truncates; follow 80, density 90, noFiller
        // 100, direct 94, vocab 96 and hook 82 give 8770 / 100 = 87.
        val raw = (follow * 40 + density * 15 + noFiller * 15 + direct * 10 + vocab * 10 + hook * 10) / 100
        var bounded = raw.coerceIn(0, 100)
        // 无语音固定 8 分；没有覆盖率且过短时上限 55
        if (charCount < 4) {
            bounded = 8  // 无语音
        } else if (coverage < 0f && (charCount < 20 || durationSec < 4)) {
            bounded = bounded.coerceAtMost(55)
        }
        if (charCount < 4) {
            // Fewer than 4 characters, with spaces and newlines removed, returns early with the
            // score and every dimension set to 8.
            return SpeechAnalysis(8, fillerCount, hedgeCount, vagueHits, charCount, durationSec, speedPerMin, hasConclusion, hasExample, hasCta, hasPunchline, mapOf("跟读完成度" to 8, "表达直接" to 8, "无口头禅" to 8, "语速密度" to 8, "词汇精准" to 8, "亮点收尾" to 8), true)
        }
        return SpeechAnalysis(bounded, fillerCount, hedgeCount, vagueHits, charCount, durationSec, speedPerMin, hasConclusion, hasExample, hasCta, hasPunchline, dims, noSpeech = charCount < 4)
    }

    private fun countHits(text: String, words: Array<String>): Int {
        var c = 0
        for (w in words) {
            var i = text.indexOf(w)
            // The search resumes after the end of each match, so overlapping occurrences are not
            // double counted; "aa" in "aaa" counts 1.
            while (i >= 0) { c++; i = text.indexOf(w, i + w.length) }
        }
        return c
    }
}
