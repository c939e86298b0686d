/*
 * Builds one scrolling page of practice statistics, practice history, text settings, a recognition
 * provider switch and a recognition model list. Each field() registers its EditText with a Prefs
 * setter, and save writes all of them at once, while provider chips write Prefs immediately and
 * call refreshAsr. Statistics and history are recomputed on every emission of the practice flow
 * during the view lifecycle. Model cards read caps, which starts from the cached capability result
 * and is replaced after a capability test, and renderModels rebuilds every card after any select,
 * download or delete.
 */
package com.evneza.train.ui.mine

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evneza.train.R
import com.evneza.train.asr.CloudAsrManager
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.Prefs
import com.evneza.train.model.ModelManager
import com.evneza.train.ui.common.Ui
import com.evneza.train.ui.practice.ReportActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 我的：练习统计与记录（点开看报告）/ 服务器与 AI 设置 / 语音识别服务商与 Key / 识别模型（检测、选择、下载、删除）。
 * 文本设置点「保存设置」才写入 Prefs；服务商与模型操作即时生效。
 */
class MineFragment : Fragment() {

    private lateinit var statsLine: TextView
    private lateinit var historyBox: LinearLayout
    private lateinit var asrStatus: TextView
    private lateinit var recommendLine: TextView
    private lateinit var modelBox: LinearLayout
    /**
     * Pairs each provider value with its chip so refreshAsr can highlight the one equal to the
     * current provider.
     */
    private val providerChips = mutableListOf<Pair<String, TextView>>()
    /**
     * Filled by field() in creation order; save passes every trimmed input to its setter,
     * unchanged ones included.
     */
    private val fields = mutableListOf<Pair<EditText, (String) -> Unit>>()
    /**
     * null means no capability result is known: renderModels then shows the untested prompt and no
     * per-model capability lines.
     */
    private var caps: List<ModelManager.Capability>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val c = requireContext()
        val box = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(c, 20), Ui.dp(c, 18), Ui.dp(c, 20), Ui.dp(c, 32)) }
        box.addView(Ui.pageTitle(c, "我的"))

        section(box, "练习统计")
        statsLine = Ui.text(c, "", 14f, R.color.text_secondary); box.addView(statsLine)
        section(box, "练习记录")
        historyBox = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }; box.addView(historyBox)

        section(box, "服务器配置")
        // Each field shows the Prefs value read once at view creation; edits are not stored until
        // save runs.
        field(box, "用户名", Prefs.userName) { Prefs.userName = it }
        field(box, "服务器地址", Prefs.serverUrl) { Prefs.serverUrl = it }
        field(box, "API Key", Prefs.apiKey) { Prefs.apiKey = it }
        field(box, "品牌上下文", Prefs.brandContext) { Prefs.brandContext = it }
        field(box, "润色 Prompt（留空 = 内置默认）", Prefs.promptPolish) { Prefs.promptPolish = it }
        field(box, "选题规划 Prompt（留空 = 内置默认）", Prefs.promptPlan) { Prefs.promptPlan = it }
        field(box, "练习稿 Prompt（留空 = 内置默认）", Prefs.promptSpeech) { Prefs.promptSpeech = it }
        field(box, "MiniMax API Key", Prefs.minimaxApiKey) { Prefs.minimaxApiKey = it }

        section(box, "语音识别")
        box.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            listOf(CloudAsrManager.PROVIDER_LOCAL to "本地模型", CloudAsrManager.PROVIDER_IFLYTEK to "讯飞", CloudAsrManager.PROVIDER_VOLC to "火山引擎").forEach { (value, label) ->
                val chip = Ui.text(c, label, 13f, R.color.brand_blue).apply {
                    setPadding(Ui.dp(c, 12), Ui.dp(c, 6), Ui.dp(c, 12), Ui.dp(c, 6))
                    // Provider choice is stored at once, independent of the save button, and
                    // refreshAsr reads it back through CloudAsrManager.
                    setOnClickListener { Prefs.asrProvider = value; refreshAsr() }
                }
                providerChips.add(value to chip)
                addView(chip, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = Ui.dp(c, 8) })
            }
        })
        field(box, "讯飞 AppID", Prefs.iflytekAppId) { Prefs.iflytekAppId = it }
        field(box, "讯飞 APIKey", Prefs.iflytekApiKey) { Prefs.iflytekApiKey = it }
        field(box, "讯飞 APISecret", Prefs.iflytekApiSecret) { Prefs.iflytekApiSecret = it }
        field(box, "火山 AppID", Prefs.volcAppId) { Prefs.volcAppId = it }
        field(box, "火山 AccessToken", Prefs.volcAccessToken) { Prefs.volcAccessToken = it }
        asrStatus = Ui.text(c, "", 13f, R.color.text_secondary).apply { setPadding(0, Ui.dp(c, 6), 0, 0) }
        box.addView(asrStatus)
        box.addView(Ui.primaryBtn(c, "保存设置") { save() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(c, 12) })

        section(box, "识别模型")
        box.addView(Ui.secondaryBtn(c, "检测本机能力") { testCapability() })
        recommendLine = Ui.text(c, "", 13f, R.color.text_secondary).apply { setPadding(0, Ui.dp(c, 6), 0, 0) }
        box.addView(recommendLine)
        modelBox = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }; box.addView(modelBox)

        // refreshAsr and renderModels write into views, so they run only after every view above
        // has been assigned.
        caps = ModelManager.cachedCapability(c)
        refreshAsr(); renderModels()
        viewLifecycleOwner.lifecycleScope.launch {
            // The emitted list is ignored; any change to practice rows triggers a fresh round of
            // aggregate queries.
            AppDatabase.get(c).practiceDao().observeAll().collectLatest { refreshStats() }
        }
        return ScrollView(c).apply { setBackgroundColor(ContextCompat.getColor(c, R.color.bg_page)); addView(box) }
    }

    private fun section(box: LinearLayout, title: String) =
        box.addView(Ui.text(requireContext(), title, 16f, R.color.text_primary, true).apply { setPadding(0, Ui.dp(context, 20), 0, Ui.dp(context, 6)) })

    /**
     * Adds a muted label and an input prefilled with value; the setter runs only from save.
     */
    private fun field(box: LinearLayout, label: String, value: String, save: (String) -> Unit) {
        val c = requireContext()
        box.addView(Ui.text(c, label, 12f, R.color.text_muted).apply { setPadding(0, Ui.dp(c, 6), 0, 0) })
        val input = EditText(c).apply { setText(value); hint = label; textSize = 14f }
        box.addView(input); fields.add(input to save)
    }

    private fun save() {
        // Input is trimmed before storing, so a value of only spaces is saved as an empty string.
        fields.forEach { (input, set) -> set(input.text.toString().trim()) }
        // Runs after the writes so the status line reflects the keys just saved.
        refreshAsr()
        // 首页在创建时读用户名：移除它，下次切回首页时按新名字重建头像。
        parentFragmentManager.findFragmentByTag("首页")?.let { parentFragmentManager.beginTransaction().remove(it).commitNow() }
        Ui.snack(requireView(), "设置已保存")
    }

    private fun refreshAsr() {
        val c = requireContext()
        providerChips.forEach { (value, chip) -> Ui.chip(c, chip, value == CloudAsrManager.provider()) }
        // The local provider is checked first, so readiness is evaluated only for cloud providers.
        asrStatus.text = "当前：${CloudAsrManager.providerName()} · " + when {
            CloudAsrManager.provider() == CloudAsrManager.PROVIDER_LOCAL -> "离线识别，剪口播需选云端服务商"
            CloudAsrManager.providerReady(c) -> "已就绪"
            else -> "Key 未配置完整"
        }
    }

    private suspend fun refreshStats() {
        // Returns when detached, since the flow can emit while no context is available.
        val c = context ?: return
        val dao = AppDatabase.get(c).practiceDao()
        val count = dao.count(); val avg = dao.avgScore(); val best = dao.maxScore(); val days = dao.activeDays()
        // avg and best are nullable and show '-' when null; the average keeps one decimal, so
        // 82.46 shows as 82.5.
        statsLine.text = "练习 $count 次 · 平均 ${avg?.let { "%.1f".format(it) } ?: "-"} 分 · 最高 ${best ?: "-"} 分 · 打卡 $days 天"
        val list = dao.latest()
        // History is cleared and rebuilt on each refresh, so rows never accumulate across
        // emissions.
        historyBox.removeAllViews()
        if (list.isEmpty()) { historyBox.addView(Ui.text(c, "还没有练习记录", 13f, R.color.text_muted)); return }
        // Month-day hour:minute, so the year is not shown.
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        list.forEach { p ->
            historyBox.addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, Ui.dp(c, 8), 0, Ui.dp(c, 8))
                addView(Ui.text(c, p.scriptTitle.ifBlank { "练习" }, 14f, R.color.text_primary), LinearLayout.LayoutParams(0, -2, 1f))
                addView(Ui.text(c, "${p.score} 分 · ${fmt.format(Date(p.createdAt))}", 13f, R.color.text_muted))
                // Each row opens the report for its own record through ReportActivity.intent.
                setOnClickListener { startActivity(ReportActivity.intent(c, p)) }
            })
        }
    }

    private fun testCapability() {
        val c = requireContext()
        // Placeholder text stays until renderModels replaces it with the recommendation.
        recommendLine.text = "检测中..."
        viewLifecycleOwner.lifecycleScope.launch {
            // The test runs on the IO dispatcher; its result replaces caps and the cards are
            // redrawn on the main thread, unless the view lifecycle has already ended.
            caps = withContext(Dispatchers.IO) { ModelManager.capabilityTest(c) }
            renderModels()
        }
    }

    private fun renderModels() {
        val c = requireContext()
        val cs = caps
        recommendLine.text = if (cs == null) "还没检测过，点上方按钮检测本机适合的模型"
            else "推荐：" + (ModelManager.models.firstOrNull { it.id == ModelManager.recommendedId(c, cs) }?.name ?: "")
        modelBox.removeAllViews()
        // Each card gets its capability entry only when test results exist; otherwise cap is null.
        ModelManager.models.forEach { m -> modelBox.addView(modelCard(c, m, cs?.let { ModelManager.capFor(it, m.id) })) }
    }

    private fun modelCard(c: Context, m: ModelManager.ModelInfo, cap: ModelManager.Capability?): LinearLayout {
        val installed = ModelManager.isInstalled(c, m)
        // Joins whichever of the two marks apply: both give installed and in-use joined by a dot,
        // neither gives an empty string and the line is skipped.
        val marks = listOfNotNull(if (installed) "已安装" else null, if (ModelManager.isActive(c, m.id)) "使用中" else null).joinToString(" · ")
        val progress = Ui.text(c, "", 12f, R.color.brand_blue)
        return LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; background = ContextCompat.getDrawable(c, R.drawable.bg_card)
            setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 10))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(c, 10) }
            // Stars fill a five-slot scale, e.g. 3 gives three filled and two empty; stars must
            // stay within 0..5 because repeat rejects a negative count.
            addView(Ui.text(c, "${m.name} · ${m.sizeText}  " + "★".repeat(m.stars) + "☆".repeat(5 - m.stars), 15f, R.color.text_primary, true))
            addView(Ui.text(c, m.description, 12f, R.color.text_secondary))
            if (marks.isNotEmpty()) addView(Ui.text(c, marks, 12f, R.color.train_green, true))
            // Unsupported capability lines use the filler color instead of secondary text.
            if (cap != null) addView(Ui.text(c, "${cap.level}：${cap.reason}", 12f, if (cap.supported) R.color.text_secondary else R.color.c_filler))
            addView(progress)
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                // Use is offered only for an installed model that is not active; selecting redraws
                // all cards so the in-use mark moves.
                if (installed && !ModelManager.isActive(c, m.id)) addView(action(c, "使用") { ModelManager.select(c, m.id); renderModels() })
                if (!installed) addView(action(c, "下载") {
                    progress.text = "准备下载..."
                    // Callbacks report percent, completion with ok and message, and stage text;
                    // isAdded guards the redraw because renderModels calls requireContext.
                    ModelManager.download(c, m, { p -> progress.text = "下载中 $p%" }, { ok, msg -> progress.text = msg; if (ok && isAdded) renderModels() }) { stage -> progress.text = stage }
                })
                if (installed) addView(action(c, "删除") {
                    Ui.confirm(c, "删除模型", "删除「${m.name}」？", "删除") {
                        // A false result from deleteModel is shown as the built-in model message
                        // on that card.
                        if (ModelManager.deleteModel(c, m)) renderModels() else progress.text = "内置模型不能删除"
                    }
                })
            })
        }
    }

    private fun action(c: Context, label: String, onClick: () -> Unit): TextView = Ui.text(c, label, 13f, R.color.brand_blue, true).apply {
        setPadding(0, Ui.dp(c, 6), Ui.dp(c, 16), Ui.dp(c, 6)); setOnClickListener { onClick() }
    }
}
