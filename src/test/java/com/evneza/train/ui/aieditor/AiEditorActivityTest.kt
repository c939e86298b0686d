/*
 * Exercises the AI copywriting screen under Robolectric: field validation, generating scripts for
 * two platforms and saving them, multi-day topic planning, a link extraction that times out, and
 * video transcription with an incompletely unpacked speech model. Each test gets a fresh activity
 * from the field initializer, and resetDb drops the database afterwards.
 */
package com.evneza.train.ui.aieditor

import com.evneza.train.MainActivity
import com.evneza.train.TestSupport
import com.evneza.train.TestSupport.tap
import com.evneza.train.TestSupport.texts
import com.evneza.train.TestSupport.waitFor
import com.evneza.train.asr.VideoAsrTranscriber
import com.evneza.train.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AiEditorActivityTest {
    @After fun tearDown() = TestSupport.resetDb()

    /**
     * JUnit creates a new instance for each test method, so each test builds its own activity.
     */
    private val a = Robolectric.buildActivity(AiEditorActivity::class.java).setup().get()
    private val root get() = a.window.decorView

    private fun fill(hint: String, text: String) = TestSupport.fill(root, hint, text)

    @Test
    fun twoPlatformsGiveTwoScriptsSavedToLibraryAndHome() {
        tap(root, "生成")
        // Generating with empty fields must show the prompt instead of results.
        assertTrue("请先填写行业和产品" in texts(root))
        fill("行业，如 茶饮", "茶饮"); fill("产品，如 青提茉莉", "青提茉莉")
        tap(root, "快手"); tap(root, "生成")
        // Tapping a generated entry saves it, so these two taps should give two rows.
        tap(root, "【抖音】青提茉莉"); tap(root, "【快手】青提茉莉")
        val dao = AppDatabase.get(a).scriptDao()
        waitFor("saved") { runBlocking { dao.latestSnapshot() }.size == 2 }
        assertEquals(setOf("【抖音】青提茉莉", "【快手】青提茉莉"), runBlocking { dao.latestSnapshot() }.map { it.title }.toSet())
        // A newly built home screen must show both saved titles.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor("home") { texts(home).containsAll(listOf("【抖音】青提茉莉", "【快手】青提茉莉")) }
    }

    @Test
    fun threeDayPlanGivesThreeTitledEntries() {
        fill("行业，如 茶饮", "茶饮"); fill("产品，如 青提茉莉", "青提茉莉"); fill("规划天数", "3")
        tap(root, "产品选题"); tap(root, "规划")
        val titles = texts(root).filter { it.startsWith("【抖音·产品选题】") }
        // Takes the text between 】 and ｜, for example 1：3秒钩子, giving one entry per planned day in
        // order.
        assertEquals(listOf("1：3秒钩子", "2：提问式开头", "3：反常识开场"), titles.map { it.substringAfter("】").substringBefore("｜") })
        assertTrue("已规划 3 天，点按保存到灵感库" in texts(root))
    }

    @Test
    fun linkThatCannotLoadEndsInTheExtractorsError() {
        fill("粘贴抖音分享链接", "https://www.douyin.com/video/0000")
        tap(root, "提取文案")
        // The extraction only gives up after its own timeout, hence the 30 s wait.
        waitFor("extractor error", 30000) { "提取超时，请确认链接有效" in texts(root) }
    }

    @Test
    fun videoTranscriptionReextractsAHalfUnpackedModelAndReportsOneError() {
        // The downloaded video: one raw 16 kHz mono audio track, decoded as is. The model folder holds only
        // one of its two marker files, as an extraction cut off midway leaves it.
        val video = java.io.File(a.cacheDir, "douyin_video.mp4").apply { writeBytes(ByteArray(16)) }
        val uri = android.net.Uri.fromFile(video)
        val fmt = android.media.MediaFormat.createAudioFormat("audio/raw", 16000, 1)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(a, uri), fmt, ByteArray(32000) { (it % 50).toByte() })
        // A pass-through decoder copies each input buffer to output, so the decoded PCM equals the
        // registered bytes.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        java.io.File(a.filesDir, "vosk-model-small-cn-0.22/conf/mfcc.conf").apply { parentFile!!.mkdirs(); writeText("--sample-frequency=16000") }
        val progress = mutableListOf<String>(); val errors = mutableListOf<String>()
        VideoAsrTranscriber(a, { progress += it }, {}, { errors += it }).transcribe(uri)
        waitFor("error") { errors.isNotEmpty() }
        // Waiting a little longer lets any second error arrive before asserting that exactly one
        // was reported.
        Thread.sleep(300); ShadowLooper.idleMainLooper()
        assertEquals(listOf("识别模型解压失败"), errors)
        assertTrue("正在解压识别模型(43MB)..." in progress)
        // No temporary .pcm file may be left in the cache after the failure.
        assertEquals(emptyList<String>(), a.cacheDir.list()!!.filter { it.endsWith(".pcm") })
    }
}
