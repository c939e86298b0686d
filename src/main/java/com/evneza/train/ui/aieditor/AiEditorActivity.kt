package com.evneza.train.ui.aieditor

import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evneza.train.R
import com.evneza.train.ai.AiCopyEngine
import com.evneza.train.asr.VideoAsrTranscriber
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.Prefs
import com.evneza.train.data.ScriptEntity
import com.evneza.train.link.DouyinExtractor
import com.evneza.train.ui.common.Ui
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AI 智能文案：行业 + 产品（+ 卖点、品牌）→ 每个平台一版口播稿（横向），或按天规划选题（纵向）；
 * 结果点按即存入灵感库。另可粘贴视频链接：打开页面取视频 → 下载 → 本地识别出文案。
 */
class AiEditorActivity : AppCompatActivity() {

    private lateinit var industry: EditText
    private lateinit var product: EditText
    private lateinit var selling: EditText
    private lateinit var brand: EditText
    private lateinit var days: EditText
    private lateinit var results: LinearLayout
    private lateinit var status: TextView
    private val platforms = linkedSetOf("抖音")
    private var goal = "品宣"
    private var topicType = "人设选题"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c = this
        val box = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(c, 20), Ui.dp(c, 18), Ui.dp(c, 20), Ui.dp(c, 24)) }
        box.addView(Ui.pageTitle(c, "AI 智能文案"))
        industry = field(box, "行业，如 茶饮"); product = field(box, "产品，如 青提茉莉")
        selling = field(box, "核心卖点（可选）"); brand = field(box, "品牌补充（可选）").apply { setText(Prefs.brandContext) }
        label(box, "平台（可多选）")
        box.addView(chips(listOf("抖音", "快手", "视频号", "小红书"), { it in platforms }) { if (!platforms.remove(it)) platforms.add(it) })
        label(box, "运营目标")
        box.addView(chips(listOf("品宣", "品销", "品效"), { it == goal }) { goal = it })
        label(box, "选题类型")
        box.addView(chips(listOf("人设选题", "产品选题", "痛点选题"), { it == topicType }) { topicType = it })
        days = field(box, "规划天数").apply { setText("3"); inputType = InputType.TYPE_CLASS_NUMBER }
        box.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, Ui.dp(c, 12), 0, 0)
            addView(Ui.primaryBtn(c, "生成") { generate() }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(Ui.secondaryBtn(c, "规划") { plan() }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = Ui.dp(c, 10) })
        })

        label(box, "从视频链接提取文案")
        val link = field(box, "粘贴抖音分享链接")
        box.addView(Ui.secondaryBtn(c, "提取文案") { extract(link.text.toString().trim()) })
        status = Ui.text(c, "", 13f, R.color.text_secondary).apply { setPadding(0, Ui.dp(c, 10), 0, 0) }
        box.addView(status)
        results = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        box.addView(results)
        setContentView(ScrollView(c).apply { setBackgroundColor(ContextCompat.getColor(c, R.color.bg_page)); addView(box) })
    }

    private fun field(box: LinearLayout, hint: String) = EditText(this).apply { this.hint = hint; box.addView(this) }

    private fun label(box: LinearLayout, s: String) =
        box.addView(Ui.text(this, s, 14f, R.color.text_primary, true).apply { setPadding(0, Ui.dp(this@AiEditorActivity, 12), 0, Ui.dp(this@AiEditorActivity, 4)) })

    /** 一行可点选项；每次点选后按 isOn 重新着色。 */
    private fun chips(options: List<String>, isOn: (String) -> Boolean, onTap: (String) -> Unit): LinearLayout {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        fun paint() = (0 until row.childCount).forEach { i ->
            val tv = row.getChildAt(i) as TextView
            Ui.chip(this, tv, isOn(tv.text.toString()))
        }
        options.forEach { o ->
            row.addView(Ui.text(this, o, 13f, R.color.brand_blue).apply {
                setPadding(Ui.dp(this@AiEditorActivity, 12), Ui.dp(this@AiEditorActivity, 6), Ui.dp(this@AiEditorActivity, 12), Ui.dp(this@AiEditorActivity, 6))
                setOnClickListener { onTap(o); paint() }
            }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = Ui.dp(this@AiEditorActivity, 8) })
        }
        paint()
        return row
    }

    private fun inputsReady(): Boolean {
        if (industry.text.isBlank() || product.text.isBlank()) { status.text = "请先填写行业和产品"; return false }
        if (platforms.isEmpty()) { status.text = "至少选一个平台"; return false }
        return true
    }

    /** 横向：同一主题，每个平台各一版。 */
    private fun generate() {
        if (!inputsReady()) return
        results.removeAllViews()
        val p = product.text.toString().trim()
        AiCopyEngine.generateVariants(industry.text.toString().trim(), p, platforms.toList()).forEach { (platform, body) ->
            addResult("【$platform】$p", body)
        }
        status.text = "已生成 ${platforms.size} 版，点按保存到灵感库"
    }

    /** 纵向：每天每个平台一条选题 + 文案。 */
    private fun plan() {
        if (!inputsReady()) return
        val n = days.text.toString().toIntOrNull()?.coerceIn(1, 30) ?: 3
        results.removeAllViews()
        for (d in 0 until n) for (platform in platforms) {
            val (title, body) = AiCopyEngine.planTopic(industry.text.toString().trim(), product.text.toString().trim(),
                selling.text.toString().trim(), brand.text.toString().trim(), goal, topicType, platform, d)
            addResult(title, body)
        }
        status.text = "已规划 $n 天，点按保存到灵感库"
    }

    private fun addResult(title: String, body: String) {
        val c = this
        results.addView(LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; background = ContextCompat.getDrawable(c, R.drawable.bg_card_press)
            setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 12))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(c, 10) }
            addView(Ui.text(c, title, 14f, R.color.text_primary, true))
            addView(Ui.text(c, body, 13f, R.color.text_secondary).apply { setPadding(0, Ui.dp(c, 6), 0, Ui.dp(c, 6)) })
            val save = Ui.text(c, "保存到灵感库 ›", 12f, R.color.brand_blue, true)
            addView(save)
            setOnClickListener {
                lifecycleScope.launch {
                    AppDatabase.get(c).scriptDao().upsert(ScriptEntity(id = UUID.randomUUID().toString(), title = title.take(40), content = body))
                    save.text = "已保存 ✓"; setOnClickListener(null)
                }
            }
        })
    }

    /** 链接 → 页面提取视频地址 → 下载 → 本地识别；每一步把进度与错误写在状态行。 */
    private fun extract(url: String) {
        if (url.isBlank()) { status.text = "请先粘贴视频链接"; return }
        results.removeAllViews()
        status.text = "正在解析链接..."
        DouyinExtractor.extract(this, url, { status.text = it }, { r ->
            status.text = "正在下载视频..."
            lifecycleScope.launch {
                val file = withContext(Dispatchers.IO) { DouyinExtractor.downloadVideo(this@AiEditorActivity, r.videoUrl) { p -> status.text = "正在下载视频 $p%" } }
                if (file == null) { status.text = "视频下载失败"; return@launch }
                VideoAsrTranscriber(this@AiEditorActivity, { status.text = it }, { text ->
                    file.delete(); status.text = "提取完成，点按保存到灵感库"
                    addResult(r.title.ifBlank { "视频文案" }, text)
                }, { err -> file.delete(); status.text = err }).transcribe(Uri.fromFile(file))
            }
        }, { err -> status.text = err })
    }
}
