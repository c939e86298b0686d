/*
 * Turns pasted reference text into a practice script. Blank input only sets a status message.
 * Otherwise PracticeApi.polish runs on the IO dispatcher, and its text goes to applyAiScript; when
 * the result is null or blank, a local lexicon rewrite goes there instead. dlg.element must be set
 * before invoke, because the dialog is dismissed at the end.
 */
package com.evneza.train.ui.practice

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.evneza.train.api.PracticeApi
import com.evneza.train.data.Prefs
import com.evneza.train.lexicon.EmotionLexicon

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AiGenerateClick(
    private val input: EditText,
    private val status: TextView,
    private val btns: LinearLayout,
    private val activity: PracticeActivity,
    private val dlg: Ref.ObjectRef<AlertDialog>,
) : () -> Unit {
    override fun invoke() {
        val t = input.text.toString().trim()
        if (t.isBlank()) {
            status.text = "先粘贴参考文案"
            return
        }
        status.text = "AI 生成中... 完成后自动保存"
        btns.visibility = View.GONE
        // lifecycleScope cancels this coroutine when the activity is destroyed, so in that case
        // neither the script nor the dismiss is applied.
        activity.lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) { PracticeApi.polish(t, Prefs.promptSpeech) }
            if (res != null && res.text.isNotBlank()) {
                // The current script is saved before applyAiScript replaces it, so the change can
                // be undone.
                activity.originalScriptForUndo = activity.scriptText
                activity.applyAiScript(res.text, "已生成练习稿并自动保存")
            } else {
                // No usable cloud result: swap vague words for their first precise alternative
                var local = t
                // Replacements run in map order on the running result, so text inserted for one
                // vague word can be rewritten by a later entry.
                for ((w, reps) in EmotionLexicon.VAGUE_TO_PRECISE) {
                    if (reps.isNotEmpty()) local = local.replace(w, reps.first())
                }
                activity.originalScriptForUndo = activity.scriptText
                activity.applyAiScript(local, "云端未连接，已用本地规则生成练习稿")
            }
            dlg.element.dismiss()
        }
    }
}
