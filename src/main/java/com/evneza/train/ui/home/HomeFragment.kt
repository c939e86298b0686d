/*
 * Builds the home screen entirely in code: a vertical LinearLayout inside a ScrollView holds a
 * header, a hero card, three quick-entry cards, a workbench card, a 2×2 training grid and a list
 * of recent scripts. onCreateView creates every view in one pass and starts two coroutines on the
 * view lifecycle scope. One fills the check-in badge once. The other, started by observeRecent,
 * keeps rebuilding recentBox whenever the script list changes. Every practice entry goes through
 * openPractice, recent scripts open the teleprompter, and deletions are made in the database so
 * the observed list refreshes the cards.
 */
package com.evneza.train.ui.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evneza.train.R
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.Prefs
import com.evneza.train.data.ScriptEntity
import com.evneza.train.ui.aieditor.AiEditorActivity
import com.evneza.train.ui.claim.ClaimActivity
import com.evneza.train.ui.common.Ui
import com.evneza.train.ui.practice.PracticeActivity
import com.evneza.train.ui.quicknote.QuickNoteActivity
import com.evneza.train.ui.teleprompter.TeleprompterActivity
import com.evneza.train.ui.voicenote.VoiceNoteActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 首页：
 * 头部(标题+打卡) / 「今日练习」大卡直达每日练习 / 快速入口(AI文案·语音·快记) / 专项训练 2×2 / 最近文稿。
 */
class HomeFragment : Fragment() {

    /**
     * Assigned in onCreateView before observeRecent starts, because the collector and the delete
     * snackbar both use it. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var recentBox: LinearLayout

    /**
     * Returns the ScrollView as the fragment's root. The single LinearLayout inside it is the only
     * child, because a ScrollView accepts just one direct child.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val c = requireContext()
        val scroll = ScrollView(c).apply { setBackgroundColor(ContextCompat.getColor(c, R.color.bg_page)) }
        val root = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(c, 20), Ui.dp(c, 18), Ui.dp(c, 20), Ui.dp(c, 24))
        }
        scroll.addView(root)

        // ---- 头部：左大标题(+日期+累计打卡) + 右用户头像 ----
        root.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // 左侧：标题 + 日期 + 累计打卡徽标
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL
                addView(Ui.text(c, "口播训练", 26f, R.color.text_primary, true))
                addView(Ui.text(c, today(), 13f, R.color.text_muted).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = Ui.dp(c, 3) }
                })
                // 累计打卡徽标
                val streak = TextView(c).apply {
                    text = "打卡 0 天"; textSize = 11f; typeface = Typeface.DEFAULT_BOLD
                    setTextColor(ContextCompat.getColor(c, R.color.brand_blue))
                    background = ContextCompat.getDrawable(c, R.drawable.bg_chip_inactive)
                    setPadding(Ui.dp(c, 10), Ui.dp(c, 4), Ui.dp(c, 10), Ui.dp(c, 4))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = Ui.dp(c, 6) }
                }
                addView(streak)
                // Runs on the view lifecycle scope, so it is cancelled when the view is destroyed.
                // Until activeDays() returns, the badge keeps the "打卡 0 天" placeholder; the result
                // then replaces the text through the captured streak reference.
                viewLifecycleOwner.lifecycleScope.launch {
                    val days = AppDatabase.get(requireContext()).practiceDao().activeDays()
                    streak.text = "打卡 $days 天"
                }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // take(1) keeps at most one character, so the 44dp circle shows an initial rather than
            // the whole name.
            val avatarName = Prefs.userName.take(1)
            addView(TextView(c).apply {
                text = avatarName; textSize = 17f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                background = ContextCompat.getDrawable(c, R.drawable.bg_circle_blue)
                layoutParams = LinearLayout.LayoutParams(Ui.dp(c, 44), Ui.dp(c, 44))
            })
        })

        // ---- 「今日练习」大渐变卡 → 每日练习 ----
        val hero = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = ContextCompat.getDrawable(c, R.drawable.bg_hero)
            setPadding(Ui.dp(c, 20), Ui.dp(c, 22), Ui.dp(c, 20), Ui.dp(c, 22))
            // The hero card declares its own layout params because root is a LinearLayout, so the
            // 22dp top margin separates it from the header.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(c, 22) }
        }
        hero.addView(ImageView(c).apply {
            setImageResource(R.drawable.ic_mic); setColorFilter(Color.WHITE)
            background = ContextCompat.getDrawable(c, R.drawable.bg_circle_light)
            setPadding(Ui.dp(c, 14), Ui.dp(c, 14), Ui.dp(c, 14), Ui.dp(c, 14))
            layoutParams = LinearLayout.LayoutParams(Ui.dp(c, 58), Ui.dp(c, 58))
        })
        hero.addView(LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(c).apply { text = "今日练习"; textSize = 19f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE) })
            // The two secondary lines use fixed light tints instead of colour resources so they
            // stay readable on the bg_hero drawable behind them.
            addView(TextView(c).apply { text = "开始今天的口播练习"; textSize = 13f; setTextColor(Color.parseColor("#DCE8FF")); layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(c, 6) } })
            addView(TextView(c).apply { text = "本地 AI 实时识别 精准反馈"; textSize = 12f; setTextColor(Color.parseColor("#B9CFFF")); layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(c, 4) } })
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(c, 16) })
        // Passes TRAIN_DEFAULT as both the tag and the script text, unlike the training cards, which
        // send a real sentence as script_text.
        hero.setOnClickListener { openPractice(TRAIN_DEFAULT, TRAIN_DEFAULT, "今日练习") }
        root.addView(hero)

        // ---- 快速入口 3 卡 ----
        val quickRow = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(c, 18) }
        }
        // Each of the three cards gets width 0 and weight 1, so they split the row equally. Only
        // the second and third get a 12dp start margin, so the gaps fall between cards and never
        // at the edges.
        quickRow.addView(quickCard(c, R.drawable.ic_sparkle, "AI 智能文案", "行业+产品一键生成口播稿") { startActivity(Intent(requireContext(), AiEditorActivity::class.java)) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        quickRow.addView(quickCard(c, R.drawable.ic_mic, "语音笔记", "开口说，自动转文字") { startActivity(Intent(requireContext(), VoiceNoteActivity::class.java)) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(c, 12) })
        quickRow.addView(quickCard(c, R.drawable.ic_edit, "快捷笔记", "不开 APP 快速记录") { startActivity(Intent(requireContext(), QuickNoteActivity::class.java)) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(c, 12) })
        root.addView(quickRow)

        // ---- 员工扫码工作台 ----
        val workCard = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = Ui.rounded(c, Color.parseColor("#EFF4FF"), 16, Color.parseColor("#C9D9FF"), 1)
            setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 12))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(c, 14) }
        }
        workCard.addView(ImageView(c).apply {
            setImageResource(R.drawable.ic_link); setColorFilter(ContextCompat.getColor(c, R.color.brand_blue))
            background = ContextCompat.getDrawable(c, R.drawable.bg_circle_light)
            setPadding(Ui.dp(c, 10), Ui.dp(c, 10), Ui.dp(c, 10), Ui.dp(c, 10))
            layoutParams = LinearLayout.LayoutParams(Ui.dp(c, 44), Ui.dp(c, 44))
        })
        workCard.addView(LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            addView(Ui.text(c, "员工扫码工作台", 15f, R.color.text_primary, true))
            addView(Ui.text(c, "扫码领素材 · 带标题话题一键发布", 12f, R.color.text_muted).apply { layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(c, 3) } })
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(c, 12) })
        workCard.addView(Ui.text(c, "进入 ›", 13f, R.color.brand_blue, true))
        // The whole workbench card is the tap target; the "进入 ›" label only adds a visual cue.
        workCard.setOnClickListener { startActivity(Intent(requireContext(), ClaimActivity::class.java)) }
        root.addView(workCard)

        // ---- 专项训练 2×2 ----
        root.addView(Ui.text(c, "专项训练", 18f, R.color.text_primary, true).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(c, 24); bottomMargin = Ui.dp(c, 12) }
        })
        // tag is sent as train_tag, script as the practice text, and title as both the card label
        // and script_title. The three resource ids choose the icon, the top strip and the icon
        // tint.
        val trainings = listOf(
            Training("重音表达", "accent", "这个观点，请你记住。强调：最重要的一句话，放慢，加重。", R.drawable.ic_volume, R.drawable.bg_train_top_blue, R.color.train_blue),
            Training("去口头禅", "filler", "嗯、啊、那个、就是说，这些词先停一停。停顿，比填充更重要。", R.drawable.ic_clear, R.drawable.bg_train_top_red, R.color.train_red),
            Training("结论先行", "conclusion", "先给结论，再讲理由。听众只记得第一句。所以，先说重点。", R.drawable.ic_flag, R.drawable.bg_train_top_green, R.color.train_green),
            Training("举例展开", "example", "抽象的观点，配一个具体的例子。比如，你身边真实发生的事。", R.drawable.ic_list, R.drawable.bg_train_top_amber, R.color.train_amber)
        )
        val grid = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        // chunked(2) turns the four entries into two rows of two. An odd count would leave a last
        // row with one weighted card, which would then fill the whole width.
        for (row in trainings.chunked(2)) {
            val rowL = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL }
            for (t in row) {
                // Only the first card of a row gets a 12dp end margin, which makes the gap between
                // the pair. Both cards keep equal weight.
                rowL.addView(trainCard(c, t), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { if (row.indexOf(t) == 0) marginEnd = Ui.dp(c, 12) })
            }
            // grid.childCount is read before this row is added, so the first row gets no top
            // margin and every later row gets 12dp.
            grid.addView(rowL, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = if (grid.childCount == 0) 0 else Ui.dp(c, 12) })
        }
        root.addView(grid)

        // ---- 最近文稿 ----
        root.addView(Ui.text(c, "最近文稿", 18f, R.color.text_primary, true).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(c, 24); bottomMargin = Ui.dp(c, 12) }
        })
        recentBox = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        root.addView(recentBox)
        // Must run after recentBox is assigned, because the collector writes into it.
        observeRecent()

        return scroll
    }

    // ----- 快速入口卡 -----
    private fun quickCard(c: Context, iconRes: Int, title: String, sub: String, onClick: () -> Unit): LinearLayout {
        val card = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            background = ContextCompat.getDrawable(c, R.drawable.bg_card_press)
            // A shared minimum height keeps the three cards aligned even when one subtitle wraps
            // to two lines and another does not.
            minimumHeight = Ui.dp(c, 168)
            setPadding(Ui.dp(c, 14), Ui.dp(c, 16), Ui.dp(c, 14), Ui.dp(c, 16))
        }
        card.addView(ImageView(c).apply {
            setImageResource(iconRes); setColorFilter(ContextCompat.getColor(c, R.color.brand_blue))
            background = ContextCompat.getDrawable(c, R.drawable.bg_circle_light)
            setPadding(Ui.dp(c, 10), Ui.dp(c, 10), Ui.dp(c, 10), Ui.dp(c, 10))
            layoutParams = LinearLayout.LayoutParams(Ui.dp(c, 46), Ui.dp(c, 46))
        })
        card.addView(Ui.text(c, title, 15f, R.color.text_primary, true).apply { layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(c, 10) } })
        // The subtitle is MATCH_PARENT wide and uses centered gravity, so wrapped lines stay
        // centred under the icon. maxLines caps it at two lines.
        card.addView(Ui.text(c, sub, 11f, R.color.text_muted).apply { gravity = Gravity.CENTER; maxLines = 2; layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(c, 3) } })
        card.addView(Ui.text(c, "立即使用 ›", 10f, R.color.brand_blue, true).apply { layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(c, 8) } })
        card.setOnClickListener { onClick() }
        return card
    }

    // ----- 专项训练卡 -----
    private fun trainCard(c: Context, t: Training): LinearLayout {
        val card = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(c, R.drawable.bg_card)
        }
        card.addView(View(c).apply {
            background = ContextCompat.getDrawable(c, t.topBg)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(c, 5))
        })
        val inner = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(c, 14), Ui.dp(c, 14), Ui.dp(c, 14), Ui.dp(c, 14))
        }
        inner.addView(ImageView(c).apply {
            setImageResource(t.iconRes); setColorFilter(ContextCompat.getColor(c, t.tint))
            background = ContextCompat.getDrawable(c, R.drawable.bg_circle_light)
            setPadding(Ui.dp(c, 10), Ui.dp(c, 10), Ui.dp(c, 10), Ui.dp(c, 10))
            layoutParams = LinearLayout.LayoutParams(Ui.dp(c, 42), Ui.dp(c, 42))
        })
        inner.addView(Ui.text(c, t.title, 15f, R.color.text_primary, true).apply { layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(c, 10) } })
        card.addView(inner)
        card.setOnClickListener { openPractice(t.tag, t.script, t.title) }
        return card
    }

    /**
     * Holds one training entry: display title, practice tag, practice sentence and three resource
     * ids for the icon, top strip and tint.
     */
    private data class Training(val title: String, val tag: String, val script: String, val iconRes: Int, val topBg: Int, val tint: Int)

    // ----- 最近文稿 -----
    private fun observeRecent() {
        /**
         * Collects the recent-script flow for as long as the view lives. collectLatest cancels
         * work on an older list when a newer one arrives. Each emission clears recentBox and
         * rebuilds it from scratch, so no stale cards remain.
         */
        viewLifecycleOwner.lifecycleScope.launch {
            AppDatabase.get(requireContext()).scriptDao().observeRecent().collectLatest { list ->
                recentBox.removeAllViews()
                if (list.isEmpty()) {
                    recentBox.addView(Ui.text(requireContext(), "还没有文稿，去灵感库记一条吧", 13f, R.color.text_muted))
                    // This returns only from the lambda for this emission. Collection continues,
                    // so a later non-empty list replaces the hint.
                    return@collectLatest
                }
                list.forEach { s ->
                    val card = LinearLayout(requireContext()).apply {
                        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                        background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_card_press)
                        setPadding(Ui.dp(requireContext(), 14), Ui.dp(requireContext(), 14), Ui.dp(requireContext(), 14), Ui.dp(requireContext(), 14))
                        // recentBox.childCount is read before this card is added, and
                        // removeAllViews ran first. As a result, the first card has no top margin
                        // and the rest have 10dp.
                        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = if (recentBox.childCount == 0) 0 else Ui.dp(requireContext(), 10) }
                    }
                    card.addView(View(requireContext()).apply { background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_script_accent); layoutParams = LinearLayout.LayoutParams(Ui.dp(requireContext(), 3), Ui.dp(requireContext(), 40)) })
                    card.addView(LinearLayout(requireContext()).apply {
                        orientation = LinearLayout.VERTICAL
                        // A blank title is shown as "未命名文稿". The fallback applies only to this
                        // label.
                        addView(Ui.text(requireContext(), s.title.ifBlank { "未命名文稿" }, 14f, R.color.text_primary, true))
                        // Shows the first 28 characters and adds "…" only when the content is
                        // longer. For example, 30 characters show as 28 plus "…", while exactly 28
                        // show unchanged.
                        addView(Ui.text(requireContext(), s.content.take(28) + if (s.content.length > 28) "…" else "", 12f, R.color.text_muted).apply { layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Ui.dp(requireContext(), 4) } })
                    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(requireContext(), 12) })
                    card.addView(ImageView(requireContext()).apply { setImageResource(R.drawable.ic_play_circle); setColorFilter(ContextCompat.getColor(requireContext(), R.color.brand_blue)); layoutParams = LinearLayout.LayoutParams(Ui.dp(requireContext(), 32), Ui.dp(requireContext(), 32)) })
                    card.setOnClickListener {
                        // Sends the full content and the raw title, not the display fallback. It
                        // uses the same extra keys as openPractice.
                        startActivity(Intent(requireContext(), TeleprompterActivity::class.java).putExtra("script_text", s.content).putExtra("script_title", s.title))
                    }
                    // 长按删除本条灵感
                    card.setOnLongClickListener { confirmDeleteRecent(s); true }
                    recentBox.addView(card)
                }
            }
        }
    }

    /** 删除首页「最近文稿」中的一条灵感（长按触发） */
    private fun confirmDeleteRecent(s: ScriptEntity) {
        Ui.confirm(requireContext(), "删除灵感", "删除这条灵感？", "删除") {
            viewLifecycleOwner.lifecycleScope.launch {
                AppDatabase.get(requireContext()).scriptDao().deleteById(s.id)
                Ui.snack(recentBox, "已删除")
            }
        }
    }

    /**
     * Single route into PracticeActivity for both the hero card and the training cards. It always
     * sends script_text, script_title and train_tag together.
     */
    private fun openPractice(tag: String, script: String, title: String) {
        startActivity(
            Intent(requireContext(), PracticeActivity::class.java)
                .putExtra("script_text", script)
                .putExtra("script_title", title)
                .putExtra("train_tag", tag)
        )
    }

    /**
     * Locale.CHINA makes EEEE a Chinese weekday name, and M and d are not zero-padded, so a date
     * shows as, for example, "3月5日" followed by the weekday. The value is computed once, when the
     * header is built.
     */
    private fun today(): String = SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(Date())

    /**
     * The tag and script text the hero card passes to openPractice; PracticeActivity picks the
     * day's script when it sees it.
     */
    companion object { const val TRAIN_DEFAULT = "daily" }
}
