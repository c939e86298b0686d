/*
 * Covers PracticeActivity. It checks how home-screen cards fill its intent, the record, score and
 * report loop, the AI script generator's local fallback with undo, and the read-aloud demo that
 * needs an API key. open grants RECORD_AUDIO and builds the activity with script_text and
 * script_title extras. The speech engine reports itself unavailable here, so the tests feed
 * recognition results straight into onAsr.
 */
package com.evneza.train.ui.practice

import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import com.evneza.train.MainActivity
import com.evneza.train.TestSupport
import com.evneza.train.TestSupport.first
import com.evneza.train.TestSupport.latestDialogRoot
import com.evneza.train.TestSupport.tap
import com.evneza.train.TestSupport.texts
import com.evneza.train.TestSupport.waitFor
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.Prefs
import com.evneza.train.data.ScriptEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PracticeActivityTest {
    @After fun tearDown() = TestSupport.resetDb()

    private val script = "先给结论，再讲理由。比如每天练习十分钟。"

    /**
     * title defaults to 练习. The permission is granted on the application before the activity is
     * built.
     */
    private fun open(text: String, title: String = "练习"): PracticeActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildActivity(PracticeActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PracticeActivity::class.java).putExtra("script_text", text).putExtra("script_title", title)).setup().get()
    }

    @Test
    fun heroAndTrainingCardsOpenWithTheirText() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(main.window.decorView, "去口头禅")
        val card = shadowOf(main).nextStartedActivity
        // A training card passes its sample sentence, its title and a train_tag of filler.
        assertEquals(listOf("嗯、啊、那个、就是说，这些词先停一停。停顿，比填充更重要。", "去口头禅", "filler"),
            listOf(card.getStringExtra("script_text"), card.getStringExtra("script_title"), card.getStringExtra("train_tag")))
        tap(main.window.decorView, "今日练习")
        val hero = shadowOf(main).nextStartedActivity
        // The hero card passes the marker daily instead of a script.
        assertEquals("daily", hero.getStringExtra("script_text"))

        // With no scripts stored, daily resolves to PracticeActivity.DAILY_SENTENCE. Once a
        // library script exists, a new activity built from the same intent shows that script's
        // content instead.
        val empty = Robolectric.buildActivity(PracticeActivity::class.java, hero).setup().get()
        waitFor("daily sentence") { PracticeActivity.DAILY_SENTENCE in texts(empty.window.decorView) }
        runBlocking { AppDatabase.get(main).scriptDao().upsert(ScriptEntity("d1", "库里的稿", "今天练这一条")) }
        val daily = Robolectric.buildActivity(PracticeActivity::class.java, hero).setup().get()
        waitFor("library script") { "今天练这一条" in texts(daily.window.decorView) }
    }

    @Test
    fun recordStopScoreReportAndRetry() {
        val a = open(script)
        val root = a.window.decorView
        tap(root, "开始练习")
        waitFor("engine error told") { texts(root).any { it.startsWith("语音识别不可用") } }
        // Two partial results then a final one: the final text is what the view shows and what is
        // later saved as asrText.
        a.onAsr("先给结论再讲理由", false); a.onAsr("先给结论再讲理由比如每天", false)
        a.onAsr("先给结论再讲理由比如每天练习十分钟", true)
        assertTrue("先给结论再讲理由比如每天练习十分钟" in texts(root))
        tap(root, "停止并评分")
        val dialog = latestDialogRoot()
        assertTrue(texts(dialog).any { it.endsWith(" 分") })
        tap(dialog, "查看报告")
        // The wait is on a started activity, and only then is the row read. The intent is peeked,
        // not consumed, so it can still build ReportActivity below.
        waitFor("saved") { shadowOf(a).peekNextStartedActivity() != null }
        val saved = runBlocking { AppDatabase.get(a).practiceDao().latest() }.single()
        assertEquals("先给结论再讲理由比如每天练习十分钟", saved.asrText)
        val report = Robolectric.buildActivity(ReportActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val shown = texts(report.window.decorView)
        // Each dimension label and the saved score must appear in the report. The expected text
        // doubles as the assertion message.
        listOf("跟读完成度", "表达直接", "无口头禅", "语速密度", "词汇精准", "亮点收尾", "${saved.score} 分").forEach { assertTrue(it, it in shown) }

        // A second round in which nothing is recognised scores 8. 再练一次 then closes the dialog and
        // restores the start prompt.
        tap(root, "开始练习"); tap(root, "停止并评分")
        assertTrue("8 分" in texts(latestDialogRoot()))   // nothing recognised this time
        tap(latestDialogRoot(), "再练一次")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue("点击开始，对着文稿说出来" in texts(root))
    }

    @Test
    fun aiScriptFallsBackToLocalRulesSavesAndUndoes() {
        // The server address is set to TestSupport.DOWN before open, so generation falls back to
        // local rules.
        Prefs.serverUrl = TestSupport.DOWN
        val a = open(script)
        val root = a.window.decorView
        tap(root, "AI 生成"); tap(latestDialogRoot(), "生成")
        // Generating with an empty input keeps the dialog open with a prompt to paste reference
        // text.
        assertTrue("先粘贴参考文案" in texts(latestDialogRoot()))
        first(latestDialogRoot(), EditText::class.java)!!.setText("今天很开心，来了很多人")
        tap(latestDialogRoot(), "生成")
        // In the local rewrite, 开心 becomes 欣喜 and 很多 becomes 大量, and a notice says the cloud was
        // not reached.
        waitFor("local rewrite") { "今天很欣喜，来了大量人" in texts(root) }
        assertTrue("云端未连接，已用本地规则生成练习稿" in texts(root))
        // The generated script is also stored in the library. Undo puts the original script text
        // back on screen.
        waitFor("saved to library") { runBlocking { AppDatabase.get(a).scriptDao().latestSnapshot() }.any { it.content == "今天很欣喜，来了大量人" } }
        tap(root, "撤销")
        assertTrue(script in texts(root))
    }

    @Test
    fun readAloudNeedsKeyThenPlaysServerAudio() {
        val a = open(script)
        val root = a.window.decorView
        tap(root, "示范朗读")
        // Without Prefs.minimaxApiKey the demo stops at a prompt. Once the key is set, playback
        // must finish within 10 s.
        waitFor("no key") { "请先在设置中配置 MiniMax API Key" in texts(root) }
        Prefs.minimaxApiKey = "key"
        tap(root, "示范朗读")
        waitFor("played", 10000) { "示范朗读结束" in texts(root) }
    }
}
