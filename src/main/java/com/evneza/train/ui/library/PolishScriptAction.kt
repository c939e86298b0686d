/*
 * Sends the trimmed editor text to PracticeApi.polish on the IO dispatcher and, on success,
 * replaces the editor contents with the polished text, with the status line reporting each stage.
 */
package com.evneza.train.ui.library

import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.evneza.train.api.PracticeApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PolishScriptAction(
    private val input: EditText,
    private val status: TextView,
    private val fragment: LibraryFragment
) : () -> Unit {
    override fun invoke() {
        val t = input.text.toString().trim()
        if (t.isBlank()) {
            status.setText("先写点内容再润色")
            return
        }
        status.setText("AI 思考中...")
        // Runs in the view lifecycle scope, so the request is cancelled if the fragment's view is
        // destroyed first.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val polished = withContext(Dispatchers.IO) {
                PracticeApi.polish(t)
            }
            // A null result counts as failure and leaves the editor text unchanged.
            if (polished != null) {
                input.setText(polished.text)
                status.setText("已生成润色稿，可直接保存")
                // Puts the cursor at the end of the new text.
                input.setSelection(input.length())
            } else {
                status.setText("润色失败，请检查服务器配置")
            }
        }
    }
}
