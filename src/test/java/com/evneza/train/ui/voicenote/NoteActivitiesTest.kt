/*
 * Drives the voice note and quick note screens through Robolectric and checks what they store,
 * along with the WAV header that VoskAsr writes. Each activity test finds a button by its visible
 * label and taps it, types into the first EditText, and waits until the activity is finishing. It
 * then reads the saved rows back through AppDatabase's script DAO. The WAV test reaches VoskAsr's
 * private openWav, wavOut, wavDataLen and closeWav by reflection, then parses the resulting file
 * byte by byte.
 */
package com.evneza.train.ui.voicenote

import android.widget.EditText
import com.evneza.train.TestSupport
import com.evneza.train.TestSupport.first
import com.evneza.train.TestSupport.tap
import com.evneza.train.TestSupport.texts
import com.evneza.train.TestSupport.waitFor
import com.evneza.train.asr.VoskAsr
import com.evneza.train.data.AppDatabase
import com.evneza.train.ui.quicknote.QuickNoteActivity
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NoteActivitiesTest {
    /**
     * TestSupport.resetDb runs after every test, since both activity tests assert on the exact
     * list that latestSnapshot returns.
     */
    @After fun tearDown() = TestSupport.resetDb()

    @Test
    fun voiceNoteWithoutEngineSaysSoAndStillSavesTypedText() {
        val a = Robolectric.buildActivity(VoiceNoteActivity::class.java).setup().get()
        val root = a.window.decorView
        // An extraction cut off midway left one of the model's two marker files: it is unpacked again, and fails.
        File(a.filesDir, "vosk-model-small-cn-0.22/am/final.mdl").apply { parentFile!!.mkdirs(); writeText("mdl") }
        tap(root, "开始录音")
        waitFor("engine unavailable") { texts(root).any { it.startsWith("语音识别不可用") } }
        assertTrue("语音识别不可用（识别模型未就绪），可以直接输入文字" in texts(root))
        first(root, EditText::class.java)!!.setText("明天拍新品开箱")
        tap(root, "保存为文稿")
        waitFor("saved") { a.isFinishing }
        assertEquals(listOf("明天拍新品开箱"), runBlocking { AppDatabase.get(a).scriptDao().latestSnapshot() }.map { it.content })
    }

    @Test
    fun wavWriterGivesAValidHeaderForWrittenSamples() {
        val wav = File.createTempFile("note", ".wav")
        val asr = VoskAsr(RuntimeEnvironment.getApplication(), { _, _ -> }, {}, recordTo = wav)
        // Takes the first declared method with that name, whatever its parameter types, makes it
        // accessible and invokes it on asr with the given arguments.
        fun call(name: String, vararg args: Any) = VoskAsr::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(asr, *args)
        call("openWav", wav)
        val out = VoskAsr::class.java.getDeclaredField("wavOut").apply { isAccessible = true }.get(asr) as RandomAccessFile
        // The 3200 zero bytes are written straight to the file, so wavDataLen is set by hand to
        // the same count for closeWav to use.
        out.write(ByteArray(3200)); VoskAsr::class.java.getDeclaredField("wavDataLen").apply { isAccessible = true }.setLong(asr, 3200)
        call("closeWav")
        val b = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Reads the four bytes at a given offset as a string, to check the RIFF, WAVE, fmt and
        // data chunk tags.
        val tag = { at: Int -> String(wav.readBytes(), at, 4) }
        assertEquals(listOf("RIFF", "WAVE", "fmt ", "data"), listOf(tag(0), tag(8), tag(12), tag(36)))
        // The expected RIFF size of 3236 is 3200 data bytes plus 36. The other values are a format
        // chunk size of 16, PCM format 1, one channel, 16000 Hz, a byte rate of 32000 (16000 × 1
        // channel × 2 bytes), a block align of 2, 16 bits per sample and a data size of 3200.
        assertEquals(listOf(3236, 16, 1, 1, 16000, 32000, 2, 16, 3200),
            listOf(b.getInt(4), b.getInt(16), b.getShort(20).toInt(), b.getShort(22).toInt(), b.getInt(24), b.getInt(28), b.getShort(32).toInt(), b.getShort(34).toInt(), b.getInt(40)))
        // A 44-byte header followed by the 3200 data bytes.
        assertEquals(44L + 3200, wav.length())
    }

    @Test
    fun quickNoteSavesAndRefusesEmpty() {
        val a = Robolectric.buildActivity(QuickNoteActivity::class.java).setup().get()
        val root = a.window.decorView
        tap(root, "保存")
        assertTrue("先写点内容再保存" in texts(root))
        first(root, EditText::class.java)!!.setText("灵感：结论先行")
        tap(root, "保存")
        waitFor("saved") { a.isFinishing }
        // This test compares saved titles, while the voice note test compares saved content.
        assertEquals(listOf("灵感：结论先行"), runBlocking { AppDatabase.get(a).scriptDao().latestSnapshot() }.map { it.title })
    }
}
