/*
 * Displays every stored script as a card list that is thrown away and rebuilt whenever the
 * database flow emits or the selection changes. onCreateView builds the header, a hidden selection
 * bar and the list container, then collects observeAll for the view's lifetime and hands each list
 * to applyScripts. render reads allScripts, selectedIds and selecting, so those must be updated
 * before it is called. A long press enters selection mode, plain taps then toggle ids, and
 * emptying the selection or pressing cancel leaves it. Playing, reading, polishing, saving and
 * deleting are handed to action objects and helpers that receive this fragment.
 */
package com.evneza.train.ui.library

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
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
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.ScriptEntity
import com.evneza.train.ui.common.Ui
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 灵感库：全部文稿（新的在前），每条可播放(提词器) / 朗读 / 编辑 / 删除；
 * 右上「新建」打开编辑框（润色 + 保存）；长按进入多选，批量删除。
 */
class LibraryFragment : Fragment() {

    /** 最近一次观察到的全部文稿；applyScripts 先赋值再 render。 */
    var allScripts: List<ScriptEntity> = emptyList()
    /** 多选中的文稿 id，按勾选顺序。 */
    val selectedIds = linkedSetOf<String>()
    /**
     * Holds either one card per script or the single empty view; card() reads its childCount to
     * decide the top margin, so it must be cleared before cards are added.
     */
    lateinit var listBox: LinearLayout
    private lateinit var selectBar: LinearLayout
    private lateinit var selectCount: TextView
    /**
     * True only between a long press and exitSelect; while set, cards drop their action row and
     * plain taps toggle selection.
     */
    private var selecting = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val c = requireContext()
        val root = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(c, R.color.bg_page))
            setPadding(Ui.dp(c, 20), Ui.dp(c, 18), Ui.dp(c, 20), 0)
        }
        root.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(Ui.pageTitle(c, "灵感库"), LinearLayout.LayoutParams(0, -2, 1f))
            addView(Ui.primaryBtn(c, "+ 新建") { openEditor(null) })
        })
        // 多选操作条（长按后显示）
        selectBar = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE
            background = ContextCompat.getDrawable(c, R.drawable.bg_chip_inactive)
            setPadding(Ui.dp(c, 12), Ui.dp(c, 8), Ui.dp(c, 12), Ui.dp(c, 8))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(c, 10) }
        }
        selectCount = Ui.text(c, "已选 0 条", 13f, R.color.text_primary, true)
        selectBar.addView(selectCount, LinearLayout.LayoutParams(0, -2, 1f))
        // A tap with nothing selected does nothing; the delete coroutine runs in the view
        // lifecycle scope, so it is cancelled if the view is destroyed first.
        selectBar.addView(pill(c, "删除", R.color.c_filler) {
            if (selectedIds.isNotEmpty()) Ui.confirm(c, "批量删除", "删除选中的 ${selectedIds.size} 条文稿？", "删除") {
                viewLifecycleOwner.lifecycleScope.launch { confirmBatchDelete(this@LibraryFragment) }
            }
        })
        selectBar.addView(pill(c, "取消", R.color.text_secondary) { exitSelect() })
        root.addView(selectBar)
        listBox = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; setPadding(0, Ui.dp(c, 14), 0, Ui.dp(c, 24)) }
        // Zero height with weight 1 lets the scroll area fill whatever space the header and
        // selection bar leave.
        root.addView(ScrollView(c).apply { addView(listBox) }, LinearLayout.LayoutParams(-1, 0, 1f))

        // collectLatest cancels an unfinished applyScripts when a newer list arrives, and
        // collection ends with the view lifecycle.
        viewLifecycleOwner.lifecycleScope.launch {
            AppDatabase.get(c).scriptDao().observeAll().collectLatest { applyScripts(this@LibraryFragment, it) }
        }
        return root
    }

    /** 按 allScripts 重建列表；多选状态下卡片显示勾选。 */
    fun render() {
        // Context is null once the fragment is detached, and then nothing is drawn.
        val c = context ?: return
        // Every card is recreated, so check marks and the action row come only from selectedIds
        // and selecting at this moment.
        listBox.removeAllViews()
        selectCount.text = "已选 ${selectedIds.size} 条"
        if (allScripts.isEmpty()) {
            listBox.addView(Ui.emptyView(c, R.drawable.ic_edit, "还没有文稿", "记下第一条灵感吧", "新建文稿") { openEditor(null) })
            return
        }
        allScripts.forEach { s -> listBox.addView(card(c, s)) }
    }

    private fun card(c: Context, s: ScriptEntity): LinearLayout {
        val picked = s.id in selectedIds
        val card = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            // A selected card gets a rounded page-colored background with a 2-wide brand-blue
            // border instead of the pressable card drawable.
            background = if (picked) Ui.rounded(c, ContextCompat.getColor(c, R.color.bg_page), 16, ContextCompat.getColor(c, R.color.brand_blue), 2)
                         else ContextCompat.getDrawable(c, R.drawable.bg_card_press)
            setPadding(Ui.dp(c, 14), Ui.dp(c, 14), Ui.dp(c, 14), Ui.dp(c, 10))
            // childCount is read before this card is added, so the first card gets no top margin
            // and each later card gets 10dp.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { if (listBox.childCount > 0) topMargin = Ui.dp(c, 10) }
        }
        card.addView(Ui.text(c, (if (picked) "✓ " else "") + s.title.ifBlank { "未命名文稿" }, 15f, R.color.text_primary, true))
        // Preview keeps the first 60 characters and adds an ellipsis only when text was cut: 75
        // characters show 60 plus the ellipsis, exactly 60 show none.
        card.addView(Ui.text(c, s.content.take(60) + if (s.content.length > 60) "…" else "", 13f, R.color.text_secondary).apply {
            setPadding(0, Ui.dp(c, 4), 0, Ui.dp(c, 8))
        })
        if (!selecting) card.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END
            addView(pill(c, "播放", R.color.brand_blue, PlayScriptAction(s, this@LibraryFragment)))
            addView(pill(c, "朗读", R.color.brand_blue, SpeakScriptAction))
            addView(pill(c, "编辑", R.color.brand_blue) { openEditor(s) })
            addView(pill(c, "删除", R.color.c_filler) {
                Ui.confirm(c, "删除文稿", "删除「${s.title.ifBlank { "未命名文稿" }}」？", "删除") {
                    viewLifecycleOwner.lifecycleScope.launch { confirmDeleteScript(this@LibraryFragment, s) }
                }
            })
        })
        // Outside selection mode a tap on the card body does nothing; the pills handle their own
        // clicks.
        card.setOnClickListener { if (selecting) toggle(s.id) }
        // Returning true consumes the long press so no click follows it; the pressed card becomes
        // the first selected id.
        card.setOnLongClickListener { if (!selecting) { selecting = true; selectBar.visibility = View.VISIBLE }; toggle(s.id); true }
        return card
    }

    private fun toggle(id: String) {
        // remove returns false when the id was absent, so one call flips membership either way.
        if (!selectedIds.remove(id)) selectedIds.add(id)
        // Removing the last id leaves selection mode entirely; otherwise the list is redrawn to
        // move check marks and update the count.
        if (selectedIds.isEmpty()) exitSelect() else render()
    }

    fun exitSelect() {
        selecting = false; selectedIds.clear(); selectBar.visibility = View.GONE; render()
    }

    /** 新建（existing 为 null）或编辑一条文稿：输入框 + 状态行 + 润色 / 保存。 */
    private fun openEditor(existing: ScriptEntity?) {
        val c = requireContext()
        val input = EditText(c).apply {
            setText(existing?.content ?: ""); hint = "写下你的口播文案..."; minLines = 5; gravity = Gravity.TOP
        }
        val status = Ui.text(c, "", 12f, R.color.text_muted)
        val btns = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END }
        val box = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(c, 20), Ui.dp(c, 12), Ui.dp(c, 20), Ui.dp(c, 12))
            addView(input); addView(status); addView(btns)
        }
        // The dialog is created before the buttons so SaveScriptAction can receive it; buttons
        // added afterwards still show because btns is already inside box.
        val dialog = AlertDialog.Builder(c).setTitle(if (existing == null) "新建文稿" else "编辑文稿").setView(box).create()
        btns.addView(Ui.secondaryBtn(c, "润色", PolishScriptAction(input, status, this)))
        btns.addView(Ui.primaryBtn(c, "保存", SaveScriptAction(input, status, this, existing, dialog)).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginStart = Ui.dp(c, 10) }
        })
        dialog.show()
    }

    private fun pill(c: Context, label: String, colorRes: Int, onClick: () -> Unit): TextView =
        Ui.text(c, label, 13f, colorRes, true).apply {
            setPadding(Ui.dp(c, 12), Ui.dp(c, 6), Ui.dp(c, 12), Ui.dp(c, 6))
            setOnClickListener { onClick() }
        }
}
