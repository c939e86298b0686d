/*
 * Collects free text and stores it as a new script row. The save click trims the input and puts a
 * hint in the status line when nothing is left. Otherwise it upserts a ScriptEntity on the
 * lifecycle scope, then shows a snackbar and closes the screen.
 */
package com.evneza.train.ui.quicknote

import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evneza.train.R
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.ScriptEntity
import com.evneza.train.ui.common.Ui
import java.util.UUID
import kotlinx.coroutines.launch

/** 快捷笔记：打开即写，保存为一条文稿。 */
class QuickNoteActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c = this
        val input = EditText(c).apply { hint = "记下此刻的灵感..."; minLines = 8; gravity = Gravity.TOP }
        val status = Ui.text(c, "", 12f, R.color.text_muted)
        setContentView(LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(ContextCompat.getColor(c, R.color.bg_page))
            setPadding(Ui.dp(c, 20), Ui.dp(c, 18), Ui.dp(c, 20), Ui.dp(c, 20))
            addView(Ui.pageTitle(c, "快捷笔记"))
            // Height 0 with weight 1 lets the input take all the space left over, which keeps the
            // status line and the button at the bottom.
            addView(input, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(status)
            addView(Ui.primaryBtn(c, "保存") {
                val t = input.text.toString().trim()
                if (t.isBlank()) { status.text = "先写点内容再保存"; return@primaryBtn }
                lifecycleScope.launch {
                    // A fresh UUID on each save makes every save a separate row. The title is the
                    // first 18 characters, so a 30-character note keeps characters 0–17 as its
                    // title.
                    AppDatabase.get(c).scriptDao().upsert(ScriptEntity(id = UUID.randomUUID().toString(), title = t.take(18), content = t))
                    Ui.snack(input, "已保存到灵感库"); finish()
                }
            }, LinearLayout.LayoutParams(-1, Ui.dp(c, 48)))
        })
    }
}
