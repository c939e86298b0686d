/*
 * Unit tests that pin Scorer.analyze results: the no-speech case, the cap without coverage, speed
 * bands by characters per minute, and how coverage and filler words set their dimensions.
 */
package com.evneza.train.scoring

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScorerTest {
    private val para = "所以先说结论，比如每天练十分钟，记住关注我。".repeat(3)

    @Test
    fun noSpeechScoresEightOnEveryDimension() {
        val a = Scorer.analyze("嗯啊", 10, coverage = 0.9f)
        assertTrue(a.noSpeech)
        assertEquals(8, a.score)
        assertEquals(setOf(8), a.dims.values.toSet())
        assertEquals(6, a.dims.size)
    }

    @Test
    fun shortTextWithoutCoverageIsCappedAt55() {
        val a = Scorer.analyze("所以比如记住关注我", 20)
        // Every dimension is above 55, so a total of 55 shows the cap rather than low dimension
        // scores.
        assertTrue(a.dims.values.all { it > 55 })
        assertEquals(55, a.score)
    }

    @Test
    fun speedBandsScoreDensity() {
        val n = para.length   // 66 characters
        fun density(sec: Int) = Scorer.analyze(para, sec, coverage = 1f).dims.getValue("语速密度")
        // Integer division gives 3960 / 200 = 19 seconds, which is about 208 characters per
        // minute.
        assertEquals(90, density(n * 60 / 200))   // 200 字/分
        assertEquals(75, density(n * 60 / 120))   // 120 字/分
        assertEquals(58, density(n * 60 / 60))    // 60 字/分
        assertEquals(60, density(0))
    }

    @Test
    fun coverageDrivesFollowAndFillersCountWithoutOverlap() {
        val a = Scorer.analyze(para + "那个那个就是就是", 20, coverage = 0.5f)
        assertEquals(50, a.dims.getValue("跟读完成度"))
        // The appended text holds two 那个 and two 就是, counted as four fillers.
        assertEquals(4, a.fillerCount)
        assertEquals(80, a.dims.getValue("无口头禅"))
        val noCoverage = Scorer.analyze(para, 20)
        assertEquals(88, noCoverage.dims.getValue("跟读完成度"))   // structure: conclusion + example
    }
}
