/*
 * Runs one speaking-practice round: it shows a script, records with VoskAsr, greys out the words
 * WordTracker has passed, and scores the transcript with Scorer when recording stops. scriptText
 * feeds the display, the tracker, the score and the saved record, and showScript must run after
 * every change to it so the tracker matches the text. Recognised text builds up in committed plus
 * the current partial, and a non-null asr is what marks a recording in progress. The score and AI
 * dialogs give their handler objects this activity and a holder that is filled with the dialog
 * once it exists.
 */
package com.evneza.train.ui.practice

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evneza.train.R
import com.evneza.train.asr.ScriptTokenizer
import com.evneza.train.asr.VoskAsr
import com.evneza.train.asr.WordTracker
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.PracticeEntity
import com.evneza.train.data.ScriptEntity
import com.evneza.train.scoring.Scorer
import com.evneza.train.scoring.SpeechAnalysis
import com.evneza.train.tts.MinimaxTts
import com.evneza.train.ui.common.Ui
import com.evneza.train.ui.home.HomeFragment
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * 练习页：展示文稿 → 录音并实时识别（已读部分变灰）→ 停止后打分 → 分数弹窗（再练一次 / 查看报告 / 关闭）。
 * 另有 AI 生成练习稿（可撤销）与 MiniMax 示范朗读。script_text 为 "daily" 时取当天的文稿。
 */
class PracticeActivity : AppCompatActivity() {

    /** 当前练习的文稿；AI 生成后被替换。 */
    var scriptText: String = ""
    /** AI 替换前的文稿，供撤销；null 表示无可撤销。 */
    var originalScriptForUndo: String? = null
    /**
     * Set only by the daily pick or after an AI script is stored; otherwise it stays null and is
     * saved as null.
     */
    private var scriptId: String? = null
    private var scriptTitle = ""

    private lateinit var scriptView: TextView
    private lateinit var liveView: TextView
    private lateinit var status: TextView
    private lateinit var recBtn: TextView
    private lateinit var undoBtn: TextView

    /**
     * Non-null exactly while a recording session is open; recBtn uses it to choose between start
     * and stop.
     */
    private var asr: VoskAsr? = null
    private var tracker: WordTracker? = null
    private var recordStart = 0L
    /**
     * Final recognition results appended in arrival order; partial holds only the latest
     * unfinished hypothesis.
     */
    private val committed = StringBuilder()
    private var partial = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scriptText = intent.getStringExtra("script_text") ?: ""
        // Title falls back to a generic practice label when none is passed.
        scriptTitle = intent.getStringExtra("script_title") ?: "口播练习"
        val c = this
        val root = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(ContextCompat.getColor(c, R.color.bg_page))
            setPadding(Ui.dp(c, 20), Ui.dp(c, 12), Ui.dp(c, 20), Ui.dp(c, 20))
        }
        root.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(c).apply {
                setImageResource(R.drawable.ic_back); setColorFilter(ContextCompat.getColor(c, R.color.text_primary))
                layoutParams = LinearLayout.LayoutParams(Ui.dp(c, 36), Ui.dp(c, 36)); setOnClickListener { finish() }
            })
            addView(Ui.text(c, scriptTitle, 18f, R.color.text_primary, true), LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = Ui.dp(c, 8) })
        })
        // 文稿卡
        scriptView = Ui.text(c, scriptText, 19f, R.color.text_primary).apply { setLineSpacing(Ui.dp(c, 6).toFloat(), 1f) }
        root.addView(ScrollView(c).apply {
            background = ContextCompat.getDrawable(c, R.drawable.bg_card)
            setPadding(Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16))
            addView(scriptView)
        }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = Ui.dp(c, 14) })
        // 工具行：AI 生成 / 撤销 / 示范朗读
        undoBtn = Ui.secondaryBtn(c, "撤销") { undoAiScript() }.apply { visibility = View.GONE }
        root.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setPadding(0, Ui.dp(c, 12), 0, 0)
            addView(Ui.secondaryBtn(c, "AI 生成") { showAiDialog() })
            addView(undoBtn, LinearLayout.LayoutParams(-2, -2).apply { marginStart = Ui.dp(c, 10) })
            addView(Ui.secondaryBtn(c, "示范朗读") { readAloud() }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = Ui.dp(c, 10) })
        })
        liveView = Ui.text(c, "", 14f, R.color.text_secondary).apply { setPadding(0, Ui.dp(c, 12), 0, 0) }
        root.addView(liveView)
        status = Ui.text(c, "点击开始，对着文稿说出来", 13f, R.color.text_muted).apply { setPadding(0, Ui.dp(c, 6), 0, Ui.dp(c, 12)) }
        root.addView(status)
        recBtn = Ui.primaryBtn(c, "开始练习") { if (asr != null) stopAndScore() else startRecording() }
        root.addView(recBtn, LinearLayout.LayoutParams(-1, Ui.dp(c, 52)))
        setContentView(root)

        if (ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 300)
        // When the intent carries HomeFragment.TRAIN_DEFAULT instead of real text, the script is
        // loaded asynchronously; otherwise the passed text is shown at once.
        if (scriptText == HomeFragment.TRAIN_DEFAULT) pickDailyScript() else showScript()
    }

    /** 每日练习：按日期在灵感库里轮换一条；库为空时用内置训练句。 */
    private fun pickDailyScript() {
        // Clears the marker so it is never shown or tokenized while the database read runs.
        scriptText = ""
        lifecycleScope.launch {
            val list = AppDatabase.get(this@PracticeActivity).scriptDao().latestSnapshot()
            if (list.isEmpty()) scriptText = DAILY_SENTENCE
            else {
                // Index is whole days since the Unix epoch modulo the list size, so the pick
                // changes once per UTC day; day 20000 with 7 scripts gives index 1.
                val s = list[((System.currentTimeMillis() / 86_400_000L) % list.size).toInt()]
                // Polished text is preferred over the raw content when present.
                scriptText = s.polishedText ?: s.content; scriptId = s.id; scriptTitle = s.title
            }
            showScript()
        }
    }

    private fun showScript() {
        scriptView.text = scriptText
        // Blank text gets no tracker, which turns off highlighting and makes coverage 0.
        tracker = if (scriptText.isNotBlank()) WordTracker(ScriptTokenizer.tokenize(scriptText)) else null
    }

    // ---- 录音与识别 ----
    private fun startRecording() {
        // Clears text, partial and tracker progress from any earlier round before the new timer
        // starts.
        resetForRetry()
        recordStart = System.currentTimeMillis()
        recBtn.text = "停止并评分"
        status.text = "正在准备识别引擎..."
        // Callbacks are result, error, progress and ready; start is called only from the ready
        // callback, and through asr?. so a stop pressed before that point skips it.
        asr = VoskAsr(this, { t, f -> onAsr(t, f) }, { msg ->
            // 识别出错只提示，录音计时照常，停止时照样评分。
            status.text = "语音识别不可用：" + msg.ifBlank { "识别模型未就绪" }
        }, { p -> status.text = p }, { asr?.start(); status.text = "正在聆听..." }).also { it.prepare() }
    }

    /** 识别回调：final 累加，partial 覆盖；整段已识别文本交给 WordTracker 跟读。 */
    internal fun onAsr(text: String, isFinal: Boolean) {
        // The engine-ready notice is a status message, not speech, so it never reaches the
        // transcript.
        if (text.startsWith("[引擎就绪]")) return
        // A final result is appended and clears partial, while a partial replaces the previous
        // partial: finals "今天" then partial "天气" give "今天天气".
        if (isFinal) { committed.append(text); partial = "" } else partial = text
        val spoken = committed.toString() + partial
        liveView.text = spoken
        val t = tracker ?: return
        t.onAsrResult(spoken)
        // The span is rebuilt from the whole script on every result, so no stale colors remain;
        // the tracker's offsets index into scriptText because it was built from that same text.
        val span = SpannableString(scriptText)
        t.currentPositions().filter { it.state != WordTracker.WordState.PENDING }
            .forEach { span.setSpan(ForegroundColorSpan(Color.parseColor("#8A939E")), it.start, it.end, 0) }
        scriptView.text = span
    }

    private fun stopAndScore() {
        // Whole seconds, truncated: 59.9 s of recording counts as 59.
        val durationSec = ((System.currentTimeMillis() - recordStart) / 1000).toInt()
        // Stop and release failures are swallowed so scoring always goes ahead.
        try { asr?.stop() } catch (_: Exception) {}
        try { asr?.release() } catch (_: Exception) {}
        asr = null
        recBtn.text = "开始练习"
        // The pending partial is included because stopping can come before the recognizer
        // finalizes it.
        val spoken = (committed.toString() + partial).trim()
        // With the cursor at 4 over 10 tokens, coverage is 0.5; with no tracker or no tokens it is
        // 0.
        val t = tracker
        // 跟读完成度 = 已到达的 token 占比（光标 -1 即尚未开始）。
        val coverage = if (t != null && t.size() > 0) (t.currentCursor() + 1).toFloat() / t.size() else 0f
        showScoreDialog(Scorer.analyze(spoken, durationSec, scriptText, coverage), spoken)
    }

    private fun showScoreDialog(analysis: SpeechAnalysis, spoken: String) {
        // Mutable holder so the button handlers, created before the dialog, can reach it once it
        // is assigned.
        val dlg = Ref.ObjectRef<AlertDialog>()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(Ui.dp(this@PracticeActivity, 20), Ui.dp(this@PracticeActivity, 20), Ui.dp(this@PracticeActivity, 20), Ui.dp(this@PracticeActivity, 16))
            addView(Ui.text(this@PracticeActivity, "${analysis.score} 分", 40f, R.color.brand_blue, true))
            // When no speech was detected, a retry hint replaces the speed and filler line.
            addView(Ui.text(this@PracticeActivity, if (analysis.noSpeech) "没有听到声音，再试一次吧" else "语速 ${analysis.speedPerMin} 字/分 · 口头禅 ${analysis.fillerCount} 次", 13f, R.color.text_secondary))
            addView(LinearLayout(this@PracticeActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setPadding(0, Ui.dp(this@PracticeActivity, 16), 0, 0)
                addView(Ui.secondaryBtn(this@PracticeActivity, "再练一次", ScoreDialogRetry(dlg, this@PracticeActivity)))
                addView(Ui.primaryBtn(this@PracticeActivity, "查看报告", ScoreDialogReport(dlg, this@PracticeActivity, analysis, spoken)),
                    LinearLayout.LayoutParams(-2, -2).apply { marginStart = Ui.dp(this@PracticeActivity, 8) })
                addView(Ui.secondaryBtn(this@PracticeActivity, "关闭", ScoreDialogDismiss(dlg)),
                    LinearLayout.LayoutParams(-2, -2).apply { marginStart = Ui.dp(this@PracticeActivity, 8) })
            })
        }
        dlg.element = AlertDialog.Builder(this).setTitle("本次得分").setView(box).create()
        dlg.element.show()
    }

    /** 清空本次识别结果与跟读进度，回到可再次开始的状态。 */
    fun resetForRetry() {
        committed.clear(); partial = ""; liveView.text = ""
        // The tracker keeps its tokens and only loses its progress, and the plain text drops all
        // grey spans.
        tracker?.reset(); scriptView.text = scriptText
        status.text = "点击开始，对着文稿说出来"
    }

    /** 保存本次练习并打开报告。 */
    fun saveAndOpenReport(analysis: SpeechAnalysis, spoken: String) {
        lifecycleScope.launch {
            // durationMs comes from whole seconds, so 59 s is stored as 59000.
            val p = PracticeEntity(scriptId = scriptId, scriptTitle = scriptTitle, scriptText = scriptText, asrText = spoken,
                score = analysis.score, scoresJson = analysis.toJson(), durationMs = analysis.durationSec * 1000L)
            // The insert completes before the report opens, and the report is built from this same
            // object.
            AppDatabase.get(this@PracticeActivity).practiceDao().insert(p)
            startActivity(ReportActivity.intent(this@PracticeActivity, p))
        }
    }

    // ---- AI 练习稿 ----
    private fun showAiDialog() {
        val dlg = Ref.ObjectRef<AlertDialog>()
        val input = EditText(this).apply { hint = "粘贴参考文案，AI 改写成练习稿"; minLines = 4; gravity = Gravity.TOP }
        val st = Ui.text(this, "", 12f, R.color.text_muted)
        val btns = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END }
        btns.addView(Ui.secondaryBtn(this, "取消", AiGenerateDismiss(dlg)))
        btns.addView(Ui.primaryBtn(this, "生成", AiGenerateClick(input, st, btns, this, dlg)),
            LinearLayout.LayoutParams(-2, -2).apply { marginStart = Ui.dp(this@PracticeActivity, 10) })
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(this@PracticeActivity, 20), Ui.dp(this@PracticeActivity, 12), Ui.dp(this@PracticeActivity, 20), Ui.dp(this@PracticeActivity, 12))
            addView(input); addView(st); addView(btns)
        }
        dlg.element = AlertDialog.Builder(this).setTitle("AI 生成练习稿").setView(box).create()
        dlg.element.show()
    }

    /** 换上 AI 稿并存进灵感库；原稿已由调用方放进 originalScriptForUndo。 */
    fun applyAiScript(text: String, msg: String) {
        // showScript rebuilds the tracker for the new text before the status line and undo button
        // change.
        scriptText = text; showScript(); status.text = msg
        undoBtn.visibility = View.VISIBLE
        lifecycleScope.launch {
            val id = UUID.randomUUID().toString()
            // Title is the first 18 characters of the text; scriptId changes only after the
            // upsert, so a practice saved before then keeps the previous id.
            AppDatabase.get(this@PracticeActivity).scriptDao().upsert(ScriptEntity(id = id, title = text.take(18), content = text))
            scriptId = id
        }
    }

    private fun undoAiScript() {
        // Does nothing when no undo is pending; a single undo consumes it and hides the button.
        val old = originalScriptForUndo ?: return
        originalScriptForUndo = null; scriptText = old; showScript()
        undoBtn.visibility = View.GONE; status.text = "已恢复原文稿"
    }

    // ---- 示范朗读 ----
    private fun readAloud() {
        status.text = "正在合成示范朗读..."
        MinimaxTts.synthesize(this, scriptText) { r ->
            val f = r.audioFile
            // A missing file ends the flow with the reported error, or a generic failure text.
            if (f == null) { status.text = r.error ?: "合成失败"; return@synthesize }
            status.text = "正在示范朗读..."
            // Playback completion is posted to the UI thread before touching the status view.
            MinimaxTts.playAudio(f) { runOnUiThread { status.text = "示范朗读结束" } }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases a recognizer still open when the activity goes away; failures are ignored.
        try { asr?.release() } catch (_: Exception) {}
    }

    companion object {
        /**
         * Fallback text for the daily round when the library is empty.
         */
        const val DAILY_SENTENCE = "先给结论，再讲理由。比如，每天花十分钟练习口播，一个月后你会发现，表达更清楚了。"
    }
}
