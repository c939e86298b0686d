/*
 * Opens the teleprompter screen for one script when invoked, passing the script's text and title
 * as intent extras.
 */
package com.evneza.train.ui.library

import android.content.Intent

import com.evneza.train.data.ScriptEntity
import com.evneza.train.ui.teleprompter.TeleprompterActivity

class PlayScriptAction(
    private val script: ScriptEntity,
    private val fragment: LibraryFragment
) : () -> Unit {
    override fun invoke() {
        // Uses the polished text unless it is null; an empty polished string is still sent instead
        // of the content.
        val text = script.polishedText ?: script.content
        fragment.startActivity(Intent(fragment.requireContext(), TeleprompterActivity::class.java)
            .putExtra("script_text", text)
            .putExtra("script_title", script.title))
    }
}
