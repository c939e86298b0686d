/*
 * Holds the result that Scorer.analyze builds from its local rules and serializes it to a JSON
 * string with org.json.
 */
package com.evneza.train.scoring

import org.json.JSONArray
import org.json.JSONObject

/** 本地规则化分析结果。 */
data class SpeechAnalysis(
    val score: Int,
    val fillerCount: Int,
    val hedgeCount: Int,
    val vagueHits: List<String>,
    val charCount: Int,
    val durationSec: Int,
    val speedPerMin: Int,              // 字/分钟
    val hasConclusion: Boolean,
    val hasExample: Boolean,
    val hasCta: Boolean,
    val hasPunchline: Boolean,
    val dims: Map<String, Int>,
    val noSpeech: Boolean = false
) {
    /**
     * Writes every field under its property name as one flat object, except that dims becomes a
     * nested object keyed by dimension name and vagueHits becomes an array.
     */
    fun toJson(): String {
        return JSONObject().apply {
            put("score", score); put("fillerCount", fillerCount); put("hedgeCount", hedgeCount)
            put("charCount", charCount); put("durationSec", durationSec); put("speedPerMin", speedPerMin)
            put("hasConclusion", hasConclusion); put("hasExample", hasExample)
            put("hasCta", hasCta); put("hasPunchline", hasPunchline)
            put("noSpeech", noSpeech)
            // Each dimension name becomes a key with its integer score as the value.
            put("dims", JSONObject().apply { dims.forEach { (k, v) -> put(k, v) } })
            put("vagueHits", JSONArray(vagueHits))
        }.toString()
    }
}
