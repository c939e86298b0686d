/*
 * Tests cloud speech recognition and the one-tap cut. It covers CloudAsrManager.transcribe against
 * each provider's key settings, retrying a poll that fails, PCM extraction from a multichannel
 * track, and PreviewActivity cutting a take down to its speech and saving it as a new video.
 * speechPcm synthesises 16-bit mono audio at 16 kHz. Robolectric's ShadowMediaExtractor and
 * ShadowMediaCodec are loaded with raw tracks and a pass-through decoder, so extraction runs
 * without real media. transcribe turns the callback API into a blocking call by waiting up to 15 s
 * for a result.
 */
package com.evneza.train.ui.video

import android.content.Intent
import android.media.MediaFormat
import org.robolectric.RuntimeEnvironment
import com.evneza.train.TestSupport
import com.evneza.train.TestSupport.tap
import com.evneza.train.TestSupport.texts
import com.evneza.train.TestSupport.waitFor
import com.evneza.train.asr.CloudAsrManager
import com.evneza.train.asr.SubtitleItem
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.Prefs
import com.evneza.train.data.VideoEntity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CloudCutTest {
    @After fun tearDown() = TestSupport.resetDb()

    /** 16 kHz mono PCM of (samples, loud) parts; by default 1 s tone, 0.8 s silence, 1.2 s tone. */
    private fun speechPcm(parts: List<Pair<Int, Boolean>> = listOf(16000 to true, 12800 to false, 19200 to true)): ByteArray {
        // Two bytes per little-endian sample, so the default 48000 samples take 96000 bytes. Loud
        // samples are 8000·sin(0.2·n), where n is the index within that part, and quiet samples
        // are 0.
        val buf = ByteBuffer.allocate(parts.sumOf { it.first } * 2).order(ByteOrder.LITTLE_ENDIAN)
        parts.forEach { (n, loud) -> repeat(n) { buf.putShort(if (loud) (8000 * sin(it * 0.2)).toInt().toShort() else 0) } }
        return buf.array()
    }

    private fun transcribe(audio: File): Pair<List<SubtitleItem>?, String?> {
        // The callback stores a (subtitles, error) pair in which either side may be null. The wait
        // ends at the first call, and the progress callback is ignored.
        var result: Pair<List<SubtitleItem>?, String?>? = null
        CloudAsrManager.transcribe(RuntimeEnvironment.getApplication(), audio, {}) { s, e -> result = s to e }
        waitFor("transcription", 15000) { result != null }
        return result!!
    }

    @Test
    fun eachProviderFindsSpeechSegmentsAndMissingKeysSayWhich() {
        val audio = File.createTempFile("speech", ".pcm").apply { writeBytes(speechPcm()) }
        // With no provider chosen, the error names the setting to configure. Each provider then
        // reports which of its own keys are missing.
        assertEquals("未配置云端 ASR，请到「设置 → 语音识别」配置讯飞或火山 Key", transcribe(audio).second)
        Prefs.asrProvider = CloudAsrManager.PROVIDER_IFLYTEK
        Prefs.iflytekAppId = "app"; Prefs.iflytekApiKey = "key"
        assertEquals("讯飞 AppID/APIKey/APISecret 未配置完整", transcribe(audio).second)
        Prefs.iflytekApiSecret = "secret"
        val ifly = transcribe(audio).first!!
        // The segments follow the tone: 0–1000 ms, then 800 ms of silence, then 1800–3000 ms.
        assertEquals(listOf(0L to 1000L, 1800L to 3000L), ifly.map { it.startMs to it.endMs })

        Prefs.asrProvider = CloudAsrManager.PROVIDER_VOLC
        assertEquals("火山 AppID/AccessToken 未配置完整", transcribe(audio).second)
        Prefs.volcAppId = "app"; Prefs.volcAccessToken = "token"
        val volc = transcribe(audio).first!!
        assertEquals(listOf(0L to 1000L, 1800L to 3000L), volc.map { it.startMs to it.endMs })
        assertEquals(listOf("语音 片段1", "语音 片段2"), volc.map { it.text })   // subtitles of several words
    }

    @Test
    fun aPollAnsweredWithAServerErrorIsRetried() {
        val audio = File.createTempFile("speech", ".pcm").apply { writeBytes(speechPcm()) }
        // The stand-in answers the first result poll of a "busy" app with HTTP 503.
        Prefs.asrProvider = CloudAsrManager.PROVIDER_IFLYTEK
        Prefs.iflytekAppId = "busy"; Prefs.iflytekApiKey = "key"; Prefs.iflytekApiSecret = "secret"
        // Both providers still return the same two segments although their first poll fails.
        assertEquals(listOf(0L to 1000L, 1800L to 3000L), transcribe(audio).first?.map { it.startMs to it.endMs })
        Prefs.asrProvider = CloudAsrManager.PROVIDER_VOLC; Prefs.volcAppId = "busy"; Prefs.volcAccessToken = "token"
        assertEquals(listOf(0L to 1000L, 1800L to 3000L), transcribe(audio).first?.map { it.startMs to it.endMs })
    }

    @Test
    fun extractionAveragesEveryChannelOfAFrameInNativeByteOrder() {
        val app = RuntimeEnvironment.getApplication()
        val take = File(app.cacheDir, "surround.mp4").apply { writeBytes(ByteArray(16)) }
        // A 6-channel 16 kHz track whose frames carry 600 on the first channel and 0 on the rest.
        val pcm = ByteBuffer.allocate(1600 * 6 * 2).order(ByteOrder.nativeOrder())
        repeat(1600) { for (ch in 0 until 6) pcm.putShort(if (ch == 0) 600 else 0) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, android.net.Uri.fromFile(take)), MediaFormat.createAudioFormat("audio/raw", 16000, 6), pcm.array())
        // 7200 bytes per buffer is 600 frames of 12 bytes, so every buffer holds whole frames. The
        // decoder copies input to output unchanged.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(7200, 7200) { i, o -> o.put(i) })   // whole frames
        val out = com.evneza.train.asr.VideoAsrTranscriber(app, {}, {}, {}).extractAudioToPcm(android.net.Uri.fromFile(take))!!
        val mono = ByteBuffer.wrap(out.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        assertEquals(1600, mono.remaining())
        // Averaging the six channels 600, 0, 0, 0, 0, 0 gives 100, so all 1600 mono samples, read
        // back little-endian, must equal 100.
        assertEquals(setOf<Short>(100), (0 until mono.remaining()).map { mono.get(it) }.toSet())
    }

    @Test
    fun oneTapCutTranscribesKeepsSpeechAndSavesANewTake() {
        val app = RuntimeEnvironment.getApplication()
        val take = File(app.cacheDir, "take.mp4").apply { writeBytes(ByteArray(16)) }
        // The device's extractor and decoder: one raw 16 kHz mono audio track, 1 s speech then 1 s silence
        // (Robolectric's extractor reports every sample at time 0, so only a range from 0 can be copied).
        val fmt = MediaFormat.createAudioFormat("audio/raw", 16000, 1)
        // 1 s of tone then 1 s of silence, so a single speech segment is expected.
        val pcm = speechPcm(listOf(16000 to true, 16000 to false))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, android.net.Uri.fromFile(take)), fmt, pcm)
        // The same track is registered under both the file URI and the plain path, so the
        // extractor finds it whichever form it is opened with.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(take.absolutePath), fmt, pcm)
        // A pass-through decoder with 8192-byte buffers.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        Prefs.asrProvider = CloudAsrManager.PROVIDER_VOLC; Prefs.volcAppId = "app"; Prefs.volcAccessToken = "token"
        val dao = AppDatabase.get(app).videoDao()
        // The existing row for the take supplies the title 原片.
        runBlocking { dao.insert(VideoEntity(path = take.absolutePath, durationMs = 2000, scriptTitle = "原片")) }

        // Opened as the teleprompter's thumbnail opens it: a path, no duration; the take's length comes from its audio.
        val a = Robolectric.buildActivity(PreviewActivity::class.java, Intent(app, PreviewActivity::class.java)
            .putExtra("path", take.absolutePath).putExtra("score", 80)).setup().get()
        // The cut runs the Volcano provider's transcription set above and may take up to 20 s
        // before a status starting with 剪辑 appears.
        tap(a.window.decorView, "一键剪口播")
        waitFor("cut", 20000) { texts(a.window.decorView).any { it.startsWith("剪辑") } }
        assertTrue(texts(a.window.decorView).toString(), "剪辑完成：共 1 段，时长 1 秒，已存入作品" in texts(a.window.decorView))
        val cut = runBlocking { dao.latestSnapshot() }.first()
        // The new take is the newest row. Its title is the original's with （剪辑） appended, its
        // duration is 1150 ms while the status line reports 1 second, and its file must not be
        // empty.
        assertEquals("原片（剪辑）" to 1150L, cut.scriptTitle to cut.durationMs)
        assertTrue(File(cut.path).length() > 0)
    }
}
