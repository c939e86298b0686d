/*
 * Records speech into an editable text field and a WAV file, then saves the text as a script. The
 * asr field doubles as the recording flag: start creates and prepares a recognizer whose ready
 * callback starts listening, and stop releases it and clears the field. Recognized text flows
 * through onText, which rebuilds the field from committed plus the latest partial result. save
 * ends any recording, then upserts the text under noteId.
 */
package com.evneza.train.ui.voicenote

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evneza.train.R
import com.evneza.train.asr.VoskAsr
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.ScriptEntity
import com.evneza.train.ui.common.Ui
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * 语音笔记：开口说，文字实时出现（可再编辑），录音同时存成 16kHz WAV，
 * 文件名与保存后的文稿 id 相同（filesDir/voice_notes/<id>.wav），随笔记保留。
 */
class VoiceNoteActivity : AppCompatActivity() {

    /**
     * Fixed for the lifetime of this screen, so every recording and the saved row share one id.
     */
    private val noteId = UUID.randomUUID().toString()
    private lateinit var input: EditText
    private lateinit var status: TextView
    private lateinit var recBtn: TextView
    private var asr: VoskAsr? = null
    /**
     * Holds the field text at recording start plus every final result since then; partial results
     * are not stored here.
     */
    private val committed = StringBuilder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c = this
        input = EditText(c).apply { hint = "说话内容会出现在这里，也可以直接输入"; minLines = 8; gravity = Gravity.TOP }
        status = Ui.text(c, "点击开始录音", 12f, R.color.text_muted)
        recBtn = Ui.primaryBtn(c, "开始录音") { if (asr == null) start() else stop() }
        setContentView(LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(ContextCompat.getColor(c, R.color.bg_page))
            setPadding(Ui.dp(c, 20), Ui.dp(c, 18), Ui.dp(c, 20), Ui.dp(c, 20))
            addView(Ui.pageTitle(c, "语音笔记"))
            addView(input, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(status)
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(recBtn, LinearLayout.LayoutParams(0, Ui.dp(c, 48), 1f))
                addView(Ui.secondaryBtn(c, "保存为文稿") { save() }, LinearLayout.LayoutParams(0, Ui.dp(c, 48), 1f).apply { marginStart = Ui.dp(c, 10) })
            })
        })
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 400)
    }

    private fun wavFile() = File(filesDir, "voice_notes/$noteId.wav")

    private fun start() {
        wavFile().parentFile?.mkdirs()
        // Reseeding from the field keeps any edits typed between recordings, and new speech is
        // appended after them.
        committed.clear(); committed.append(input.text.toString())
        recBtn.text = "停止"
        asr = VoskAsr(this, { t, isFinal -> onText(t, isFinal) },
            { msg -> status.text = "语音识别不可用（" + msg.ifBlank { "识别模型未就绪" } + "），可以直接输入文字" },
            { p -> status.text = p }, { asr?.start(); status.text = "正在聆听..." }, recordTo = wavFile()).also { it.prepare() }
    }

    private fun onText(text: String, isFinal: Boolean) {
        // The engine-ready marker is skipped so that it does not land in the note.
        if (text.startsWith("[引擎就绪]")) return
        // Each partial replaces the previous one. With committed 你好, a partial 今天 shows 你好今天, and
        // a final 今天天气 makes committed 你好今天天气.
        if (isFinal) { committed.append(text); input.setText(committed) } else input.setText(committed.toString() + text)
    }

    private fun stop() {
        asr?.let { it.stop(); it.release() }
        asr = null
        recBtn.text = "开始录音"
        // Reports a saved recording only when the WAV holds more than 44 bytes.
        status.text = if (wavFile().length() > 44) "已停止，录音已保存" else "已停止"
    }

    private fun save() {
        if (asr != null) stop()
        val t = input.text.toString().trim()
        if (t.isBlank()) { status.text = "还没有内容"; return }
        lifecycleScope.launch {
            AppDatabase.get(this@VoiceNoteActivity).scriptDao().upsert(ScriptEntity(id = noteId, title = t.take(18), content = t))
            Ui.snack(input, "已保存到灵感库"); finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases a recognizer that is still running when the screen goes away.
        asr?.release()
    }
}
