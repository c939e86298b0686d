/*
 * Saves the trimmed editor text as a script, inserting a new row when no existing script was
 * passed and otherwise updating that script. The write runs in the view lifecycle scope, and only
 * after it returns does the dialog close and a snackbar confirm.
 */
package com.evneza.train.ui.library

import android.app.Dialog
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.evneza.train.data.AppDatabase
import com.evneza.train.data.ScriptEntity
import com.evneza.train.ui.common.Ui

import java.util.UUID

import kotlinx.coroutines.launch

class SaveScriptAction(
    private val input: EditText,
    private val status: TextView,
    private val fragment: LibraryFragment,
    private val existing: ScriptEntity?,
    private val dialog: Dialog
) : () -> Unit {
    override fun invoke() {
        val t = input.text.toString().trim()
        // Blank input stops here with a message, and the dialog stays open.
        if (t.isBlank()) {
            status.setText("内容不能为空")
            return
        }
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val ctx = fragment.requireContext()
            val dao = AppDatabase.get(ctx).scriptDao()
            val now = System.currentTimeMillis()
            if (existing == null) {
                // A new script gets a random UUID id, a title of the first 18 characters (a
                // 30-character text keeps only characters 1 to 18), and equal created and updated
                // times.
                dao.upsert(ScriptEntity(
                    id = UUID.randomUUID().toString(),
                    title = t.take(18),
                    content = t,
                    createdAt = now,
                    updatedAt = now
                ))
            } else {
                // The id and createdAt are kept, and a non-blank title is kept too; a blank title
                // is rebuilt from the text.
                dao.upsert(existing.copy(
                    title = if (existing.title.isBlank()) t.take(18) else existing.title,
                    content = t,
                    updatedAt = now
                ))
            }
            dialog.dismiss()
            Ui.snack(fragment.listBox, "已保存")
        }
    }
}
