/*
 * Renders a read-only practice report entirely from intent extras, and the companion intent() is
 * how those extras are built from a PracticeEntity. The scores JSON supplies the dimension map,
 * habit counts, speed inputs, the noSpeech flag and the vague word hits. Missing top-level keys
 * fall back to an empty object, zero or false through the opt getters, so a bare record still
 * renders.
 */
package com.evneza.train.ui.practice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.evneza.train.R
import com.evneza.train.data.PracticeEntity
import com.evneza.train.lexicon.EmotionLexicon
import com.evneza.train.ui.common.Ui
import org.json.JSONObject

/** 练习报告：总分、六个维度（高分在前）、口头禅/模糊词/语速，以及命中的模糊词与精准替换。 */
class ReportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c = this
        // A missing extra parses as an empty object, leaving every section at its defaults.
        val a = JSONObject(intent.getStringExtra("scores_json") ?: "{}")
        val box = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(c, 20), Ui.dp(c, 18), Ui.dp(c, 20), Ui.dp(c, 24))
        }
        box.addView(Ui.pageTitle(c, "练习报告"))
        box.addView(Ui.text(c, intent.getStringExtra("title").orEmpty(), 14f, R.color.text_muted))
        box.addView(Ui.text(c, "${intent.getIntExtra("score", 0)} 分", 44f, R.color.brand_blue, true).apply { gravity = Gravity.CENTER })

        section(box, "各维度")
        val dims = a.optJSONObject("dims") ?: JSONObject()
        // Dimension names map to integer scores and are ordered by ValueDescending before drawing.
        dims.keys().asSequence().associateWith { dims.getInt(it) }.entries.sortedWith(ValueDescending()).forEach { (k, v) ->
            box.addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, Ui.dp(c, 6), 0, Ui.dp(c, 6))
                addView(Ui.text(c, k, 15f, R.color.text_primary), LinearLayout.LayoutParams(0, -2, 1f))
                // Color bands: 85 shows green, 70 amber, 59 red; exactly 80 and 60 fall in the
                // upper band.
                addView(Ui.text(c, "$v", 15f, if (v >= 80) R.color.train_green else if (v >= 60) R.color.train_amber else R.color.train_red, true))
            })
        }

        section(box, "表达习惯")
        box.addView(Ui.text(c, "口头禅 ${a.optInt("fillerCount")} 次 · 模糊表达 ${a.optInt("hedgeCount")} 次", 14f, R.color.text_secondary))
        box.addView(Ui.text(c, "语速 ${a.optInt("speedPerMin")} 字/分钟（${a.optInt("charCount")} 字 / ${a.optInt("durationSec")} 秒）", 14f, R.color.text_secondary))
        // The warning line appears only when the flag is present and true.
        if (a.optBoolean("noSpeech")) box.addView(Ui.text(c, "没有听到有效语音", 14f, R.color.c_filler, true))

        val vague = a.optJSONArray("vagueHits")
        if (vague != null && vague.length() > 0) {
            section(box, "用词可以更精准")
            for (i in 0 until vague.length()) {
                val w = vague.getString(i)
                // A word absent from the lexicon shows with nothing after the arrow.
                val alts = EmotionLexicon.VAGUE_TO_PRECISE[w]?.joinToString("、").orEmpty()
                box.addView(Ui.text(c, "「$w」→ $alts", 14f, R.color.text_secondary).apply { setPadding(0, Ui.dp(c, 4), 0, 0) })
            }
        }
        section(box, "识别到的内容")
        // A blank transcript shows a none placeholder instead of an empty line.
        box.addView(Ui.text(c, intent.getStringExtra("asr_text").orEmpty().ifBlank { "（无）" }, 14f, R.color.text_secondary))
        setContentView(ScrollView(c).apply { setBackgroundColor(ContextCompat.getColor(c, R.color.bg_page)); addView(box) })
    }

    private fun section(box: LinearLayout, title: String) =
        box.addView(Ui.text(this, title, 16f, R.color.text_primary, true).apply { setPadding(0, Ui.dp(this@ReportActivity, 18), 0, Ui.dp(this@ReportActivity, 6)) })

    companion object {
        // Extra keys must match those read in onCreate; scores_json carries the whole analysis as
        // one string.
        fun intent(c: Context, p: PracticeEntity): Intent = Intent(c, ReportActivity::class.java)
            .putExtra("title", p.scriptTitle).putExtra("score", p.score)
            .putExtra("scores_json", p.scoresJson).putExtra("asr_text", p.asrText)
    }
}
