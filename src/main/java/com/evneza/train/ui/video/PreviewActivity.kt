/*
 * Plays a recorded video and turns it into a cut version that keeps only the speech. Path,
 * duration and score arrive as intent extras, and onCreate builds the screen and starts looping
 * playback. cut runs the pipeline on the lifecycle scope and moves audio extraction and cutting
 * onto the IO dispatcher. Every step writes to the same status label and button, and done is where
 * the message is set and the button re-enabled. keepRanges is a plain companion function, so the
 * range math can be called without an activity.
 */
package com.evneza.train.ui.video

import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evneza.train.R
import com.evneza.train.asr.CloudAsrManager
import com.evneza.train.asr.SubtitleItem
import com.evneza.train.asr.VideoAsrTranscriber
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.VideoEntity
import com.evneza.train.ui.common.Ui
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 作品预览 + 一键剪口播：
 * 播放原片；剪辑时取出 16kHz 单声道 PCM → 云端 ASR 拿到说话分段 → 分段(前后留白)即保留区间 →
 * SilenceCutter 剪出新视频 → 作为新作品入库，作品页随之出现。
 */
class PreviewActivity : AppCompatActivity() {

    private lateinit var status: TextView
    private lateinit var cutBtn: TextView
    /**
     * A missing extra leaves an empty path, which is not an existing file, so both onCreate and
     * cut report that the file is missing.
     */
    private var path = ""
    private var durationMs = 0L
    /**
     * Shown in the label only when above zero, and copied unchanged onto the cut video's row.
     */
    private var score = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        path = intent.getStringExtra("path") ?: ""
        durationMs = intent.getLongExtra("duration", 0L)
        score = intent.getIntExtra("score", 0)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#0B0F17")) }
        root.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_back); setColorFilter(Color.WHITE)
            setPadding(Ui.dp(this@PreviewActivity, 10), Ui.dp(this@PreviewActivity, 10), Ui.dp(this@PreviewActivity, 10), Ui.dp(this@PreviewActivity, 10))
            layoutParams = LinearLayout.LayoutParams(Ui.dp(this@PreviewActivity, 48), Ui.dp(this@PreviewActivity, 48))
            setOnClickListener { finish() }
        })
        val video = VideoView(this)
        root.addView(FrameLayout(this).apply { addView(video, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER)) }, LinearLayout.LayoutParams(-1, 0, 1f))
        // Whole seconds for the label: durationMs 125000 gives s = 125, which is shown as 时长 2:05.
        val s = durationMs / 1000
        root.addView(TextView(this).apply {
            text = "时长 %d:%02d".format(s / 60, s % 60) + if (score > 0) " · $score 分" else ""
            textSize = 13f; setTextColor(Color.parseColor("#B9CFFF")); gravity = Gravity.CENTER
            setPadding(0, Ui.dp(this@PreviewActivity, 10), 0, 0)
        })
        status = TextView(this).apply {
            text = "一键剪口播：识别说话片段，自动剪掉停顿与静音"; textSize = 13f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setPadding(Ui.dp(this@PreviewActivity, 20), Ui.dp(this@PreviewActivity, 8), Ui.dp(this@PreviewActivity, 20), Ui.dp(this@PreviewActivity, 8))
        }
        root.addView(status)
        cutBtn = Ui.primaryBtn(this, "一键剪口播") { cut() }.apply { typeface = Typeface.DEFAULT_BOLD }
        root.addView(cutBtn, LinearLayout.LayoutParams(-1, Ui.dp(this, 48)).apply {
            setMargins(Ui.dp(this@PreviewActivity, 20), 0, Ui.dp(this@PreviewActivity, 20), Ui.dp(this@PreviewActivity, 24))
        })
        setContentView(root)

        if (File(path).exists()) {
            video.setVideoURI(Uri.fromFile(File(path)))
            video.setOnPreparedListener { it.isLooping = true; video.start() }
            // 返回 true：错误已处理，不弹系统对话框。
            video.setOnErrorListener { _, _, _ -> status.text = "无法播放此视频"; true }
        } else status.text = "视频文件不存在"
    }

    private fun cut() {
        if (!File(path).exists()) { status.text = "视频文件不存在"; return }
        // Disabled while a cut runs so a second tap cannot start another; done re-enables it.
        cutBtn.isEnabled = false
        lifecycleScope.launch {
            status.text = "正在提取音频..."
            val pcm = withContext(Dispatchers.IO) {
                // The transcriber is built with no-op callbacks and is used here only to extract
                // the PCM.
                VideoAsrTranscriber(this@PreviewActivity, {}, {}, {}).extractAudioToPcm(Uri.fromFile(File(path)))
            }
            if (pcm == null || pcm.length() == 0L) { done("未找到音频轨道"); return@launch }
            // Bridges the callback-style recognizer into the coroutine. Progress text goes to the
            // status line, and the final callback resumes with the segments and the error as a
            // pair.
            val (segments, error) = suspendCancellableCoroutine<Pair<List<SubtitleItem>?, String?>> { cont ->
                CloudAsrManager.transcribe(this@PreviewActivity, pcm, { status.text = it }) { segs, err -> cont.resume(segs to err) }
            }
            // Read before the delete below, since a deleted file reports length 0. For example,
            // 320000 bytes give 10000 ms.
            val total = pcm.length() / 32   // 16kHz·16bit 单声道：32 字节/毫秒
            pcm.delete()
            if (segments == null) { done(error ?: "识别失败"); return@launch }
            val keeps = keepRanges(segments, total)
            if (keeps.isEmpty()) { done("没有识别到说话片段，无需剪辑"); return@launch }
            // Total kept milliseconds, shown in seconds and stored as the new row's duration in
            // place of the original durationMs.
            val kept = keeps.sumOf { it[1] - it[0] }
            status.text = "识别到 ${segments.size} 段语音，保留 ${kept / 1000} 秒，正在剪辑..."
            val out = File(cacheDir, "evneza_cut_${System.currentTimeMillis()}.mp4")
            // An exception is turned into false, so a thrown failure takes the same path as a
            // false result.
            val ok = withContext(Dispatchers.IO) { try { SilenceCutter.cut(path, keeps, out) } catch (e: Exception) { false } }
            if (!ok) { out.delete(); done("剪辑失败，原视频未改动"); return@launch }
            val dao = AppDatabase.get(this@PreviewActivity).videoDao()
            // Takes the script title from the latest row whose path is this source video, or empty
            // when none matches.
            val title = dao.latestSnapshot().firstOrNull { it.path == path }?.scriptTitle.orEmpty()
            // A blank title becomes 剪辑版; otherwise the title gets the （剪辑） suffix.
            dao.insert(VideoEntity(path = out.absolutePath, durationMs = kept, scriptTitle = if (title.isBlank()) "剪辑版" else "$title（剪辑）", score = score))
            done("剪辑完成：共 ${segments.size} 段，时长 ${kept / 1000} 秒，已存入作品")
        }
    }

    private fun done(msg: String) { status.text = msg; cutBtn.isEnabled = true }

    companion object {
        /** 每段前后各留 150ms，避免切到字头字尾；重叠或相接的区间合并，并限制在 [0, total] 内。 */
        fun keepRanges(segments: List<SubtitleItem>, totalMs: Long, padMs: Long = 150): List<LongArray> {
            val out = mutableListOf<LongArray>()
            // Sorting by start means an overlap can only involve the last range kept, so one
            // comparison per segment is enough.
            for (s in segments.sortedBy { it.startMs }) {
                val a = (s.startMs - padMs).coerceAtLeast(0)
                val b = (s.endMs + padMs).coerceAtMost(totalMs)
                // A segment that clamps to an empty or inverted range, for instance one starting
                // beyond totalMs, is dropped.
                if (b <= a) continue
                val last = out.lastOrNull()
                // Example with pad 150 and total 5000: segments 1000–2000 and 2200–3000 pad to
                // 850–2150 and 2050–3150. Since 2050 ≤ 2150, they merge into 850–3150. maxOf keeps
                // the old end when a later segment lies inside the last range.
                if (last != null && a <= last[1]) last[1] = maxOf(last[1], b) else out.add(longArrayOf(a, b))
            }
            return out
        }
    }
}
