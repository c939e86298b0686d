/*
 * Shows the user's recorded videos as a two-column card grid that is rebuilt each time the
 * database's video list emits, or shows an empty-state prompt that opens recording when the list
 * is empty. Tapping a card opens the preview screen, while a long press enters a multi-select
 * mode. The selecting flag and selectedIds set hold that mode's state, and every card's click
 * handlers and the selection bar read them. Each render recreates all cards, restores check marks
 * from selectedIds, and extracts thumbnails on the IO dispatcher. Batch delete removes rows and
 * files, then exitSelect clears the state and re-renders from currentList.
 */
package com.evneza.train.ui.gallery

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.ThumbnailUtils
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.evneza.train.R
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.VideoEntity
import com.evneza.train.ui.common.Ui
import com.evneza.train.ui.teleprompter.TeleprompterActivity
import com.evneza.train.ui.video.PreviewActivity

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/** 我的作品：视频网格，点按预览+分享，长按进入批量管理（多选删除）。 */
class GalleryFragment : Fragment() {

    private lateinit var grid: GridLayout
    private lateinit var emptyBox: LinearLayout
    private lateinit var selectBar: LinearLayout   // 多选操作条
    private lateinit var selectCount: TextView
    private lateinit var contentBox: LinearLayout
    /**
     * True while multi-select mode is on, which turns a card tap from opening preview into
     * toggling selection; a long press sets it and only exitSelect clears it.
     */
    private var selecting = false
    /**
     * Ids of chosen videos, kept outside the views so cards rebuilt by a later render can restore
     * their selected look; adding an id already present has no effect.
     */
    private val selectedIds = linkedSetOf<Long>()
    /**
     * Last list emitted by the DAO, kept so exitSelect can redraw the grid without waiting for a
     * new emission.
     */
    private var currentList: List<VideoEntity> = emptyList()

    /**
     * The lateinit view fields are all assigned inside the apply block below, and observe runs
     * only after it, because render touches grid and emptyBox.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 18), Ui.dp(ctx, 20), 0)
            addView(Ui.pageTitle(ctx, "我的作品"))

            // 多选操作条（长按触发后显示）
            selectBar = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = ContextCompat.getDrawable(ctx, R.drawable.bg_chip_inactive)
                setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 8))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(ctx, 10) }
                visibility = View.GONE
            }
            selectCount = Ui.text(ctx, "已选 0 项", 13f, R.color.text_primary, true)
            // Zero width with weight 1 lets the count label take all space the two buttons leave
            // over.
            selectBar.addView(selectCount, LinearLayout.LayoutParams(0, -2, 1f))
            val delBtn = Ui.text(ctx, "删除", 13f, R.color.c_filler, true).apply {
                setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 6), Ui.dp(ctx, 14), Ui.dp(ctx, 6))
                setOnClickListener { confirmBatchDelete() }
            }
            selectBar.addView(delBtn)
            val cancelBtn = Ui.text(ctx, "取消", 13f, R.color.text_secondary).apply {
                setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 6), Ui.dp(ctx, 14), Ui.dp(ctx, 6))
                setOnClickListener { exitSelect() }
            }
            selectBar.addView(cancelBtn)
            addView(selectBar)

            // 下半部占满剩余高度 + 内部滚动（作品较多时可滚动查看）
            contentBox = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(-1, -2)
            }
            val scroll = ScrollView(ctx).apply {
                isVerticalScrollBarEnabled = true
                // Zero height with weight 1 makes the scroll view fill the height below the title
                // and selection bar, so only the content area scrolls.
                layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
                addView(contentBox)
            }
            addView(scroll)

            grid = GridLayout(ctx).apply {
                columnCount = 2
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(ctx, 16) }
            }
            contentBox.addView(grid)

            emptyBox = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(-1, Ui.dp(ctx, 420))
            }
            contentBox.addView(emptyBox)
        }
        observe()
        return root
    }

    private fun observe() {
        // Collection runs in the view lifecycle scope, so it stops when the view is destroyed and
        // never renders into a dead view tree.
        viewLifecycleOwner.lifecycleScope.launch {
            val dao = AppDatabase.get(requireContext()).videoDao()
            // collectLatest drops an unfinished handler when a newer list arrives; since render is
            // synchronous, each emission simply rebuilds the whole grid.
            dao.observeAll().collectLatest { list ->
                currentList = list; render(list)
            }
        }
    }

    /**
     * Both containers are cleared first so views from the previous emission never accumulate;
     * afterwards exactly one of grid or emptyBox is visible.
     */
    private fun render(list: List<VideoEntity>) {
        grid.removeAllViews(); emptyBox.removeAllViews()
        val has = list.isNotEmpty()
        grid.visibility = if (has) View.VISIBLE else View.GONE
        emptyBox.visibility = if (has) View.GONE else View.VISIBLE
        if (!has) {
            val c = requireContext()
            emptyBox.addView(Ui.emptyView(c, R.drawable.ic_gallery, "还没有作品",
                "去拍第一条口播视频吧", "开始拍摄") {
                startActivity(Intent(requireContext(), TeleprompterActivity::class.java))
            })
            return
        }
        val c = requireContext()
        // Cell width: screen width minus the root's 20dp side padding on both sides and the cards'
        // 5dp margins (20dp across two columns), split between two columns. At 1080px wide and
        // density 3 this gives (1080 - 120 - 60) / 2 = 450px.
        val cellW = (c.resources.displayMetrics.widthPixels - Ui.dp(c, 40) - Ui.dp(c, 20)) / 2
        // With columnCount 2 the GridLayout places cards left to right, starting a new row after
        // every second card.
        list.forEach { grid.addView(buildCard(c, it, cellW)) }
    }

    private fun buildCard(c: Context, v: VideoEntity, cellW: Int): LinearLayout {
        val card = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.rounded(c, 0xFFFFFFFF.toInt(), 14)
            setOnClickListener {
                // In selection mode a tap toggles this card instead of opening preview; the
                // preview receives the path, duration and score as extras.
                if (selecting) { toggleSelect(v.id, this) }
                else startActivity(Intent(c, PreviewActivity::class.java)
                    .putExtra("path", v.path)
                    .putExtra("duration", v.durationMs)
                    .putExtra("score", v.score))
            }
            // The first long press turns selection mode on and selects this card; returning true
            // consumes the event so the click listener does not also fire.
            setOnLongClickListener {
                if (!selecting) { selecting = true; selectBar.visibility = View.VISIBLE }
                toggleSelect(v.id, this); true
            }
            layoutParams = GridLayout.LayoutParams().apply {
                width = cellW; height = -2
                setMargins(Ui.dp(c, 5), Ui.dp(c, 5), Ui.dp(c, 5), Ui.dp(c, 5))
            }
        }
        val wrap = FrameLayout(c).apply {
            background = Ui.rounded(c, 0xFF000000.toInt(), 14); clipToOutline = true
            // The thumbnail frame is a 3:4 portrait box, four thirds as tall as it is wide; with
            // cellW 450 it is 600px high.
            layoutParams = LinearLayout.LayoutParams(-1, cellW * 4 / 3)
        }
        val thumb = ImageView(c).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.ic_play_circle)
            setColorFilter(ContextCompat.getColor(c, R.color.text_muted))
            layoutParams = FrameLayout.LayoutParams(-1, -1)
        }
        wrap.addView(thumb)
        // 居中播放图标（有真缩略图时叠加在视频画面上，便于一眼识别可播放）
        val playIcon = ImageView(c).apply {
            setImageResource(R.drawable.ic_play)
            setColorFilter(0xFFFFFFFF.toInt())
            background = Ui.rounded(c, 0x66000000, 16)
            setPadding(Ui.dp(c, 8), Ui.dp(c, 8), Ui.dp(c, 8), Ui.dp(c, 8))
            layoutParams = FrameLayout.LayoutParams(Ui.dp(c, 34), Ui.dp(c, 34), Gravity.CENTER)
        }
        wrap.addView(playIcon)
        // The score badge appears only for positive scores, so zero or negative hides it.
        if (v.score > 0) wrap.addView(TextView(c).apply {
            text = "${v.score} 分"; textSize = 11f
            typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            background = Ui.rounded(c, 0xE02563EB.toInt(), 12)
            setPadding(Ui.dp(c, 8), Ui.dp(c, 3), Ui.dp(c, 8), Ui.dp(c, 3))
            layoutParams = FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END)
                .apply { topMargin = Ui.dp(c, 6); rightMargin = Ui.dp(c, 6) }
        })
        // 多选勾选标记（左上）
        val check = TextView(c).apply {
            text = "✓"; textSize = 13f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFFFFFFFF.toInt()); gravity = Gravity.CENTER
            background = Ui.rounded(c, 0xFF2563EB.toInt(), 12)
            setPadding(Ui.dp(c, 7), Ui.dp(c, 3), Ui.dp(c, 7), Ui.dp(c, 3))
            // The tag is how applyCardSelect finds this view later, since no field keeps a
            // reference to it.
            tag = "check"; visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START)
                .apply { topMargin = Ui.dp(c, 6); leftMargin = Ui.dp(c, 6) }
        }
        wrap.addView(check)
        card.addView(wrap)
        // 后台取首帧作缩略图
        val f = File(v.path)
        // Missing files skip extraction. Otherwise the frame is decoded off the main thread, and
        // any exception yields null, which leaves the placeholder icon in place.
        if (f.exists()) viewLifecycleOwner.lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                runCatching { ThumbnailUtils.createVideoThumbnail(f.absolutePath, MediaStore.Video.Thumbnails.MINI_KIND) }.getOrNull()
            }
            // clearColorFilter removes the muted tint set for the placeholder so the real frame
            // shows in its true colors.
            if (bmp != null) { thumb.setImageBitmap(bmp); thumb.clearColorFilter(); playIcon.setColorFilter(0xFFFFFFFF.toInt()) }
        }
        // 文案标题
        val info = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(c, 10), Ui.dp(c, 8), Ui.dp(c, 10), Ui.dp(c, 2))
        }
        if (v.scriptTitle.isNotBlank()) info.addView(Ui.text(c, v.scriptTitle, 13f, R.color.text_primary, true).apply { maxLines = 1 })
        info.addView(Ui.text(c, "${fmt(v.durationMs)} · ${date(v.createdAt)}", 11f, R.color.text_muted).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = Ui.dp(c, 3) }
        })
        card.addView(info)
        // 快捷操作：一键剪口播 + 分享
        val acts = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setPadding(Ui.dp(c, 8), Ui.dp(c, 4), Ui.dp(c, 8), Ui.dp(c, 8))
        }
        // Opens the same preview screen with the same extras as a plain tap, but works even while
        // selection mode is on.
        acts.addView(smallPill(c, "一键剪口播", primary = true) {
            startActivity(Intent(c, PreviewActivity::class.java)
                .putExtra("path", v.path)
                .putExtra("duration", v.durationMs)
                .putExtra("score", v.score))
        }, LinearLayout.LayoutParams(0, Ui.dp(c, 34), 1f))
        acts.addView(smallPill(c, "分享", primary = false) {
            shareVideo(c, v.path)
        }, LinearLayout.LayoutParams(0, Ui.dp(c, 34), 1f).apply {
            marginStart = Ui.dp(c, 8)
        })
        card.addView(acts)
        card.tag = v.id
        // A card rebuilt while its id is still selected gets its dimmed look and check mark back.
        if (selectedIds.contains(v.id)) applyCardSelect(card, true)   // 按实际选中集合刷新
        return card
    }

    /** 小胶囊操作按钮 */
    private fun smallPill(c: Context, label: String, primary: Boolean,
                          onClick: () -> Unit): TextView = TextView(c).apply {
        text = label; textSize = 12f; typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        // Primary pills are solid blue with white text; others use a light blue fill with brand
        // blue text.
        background = Ui.rounded(c, if (primary) 0xFF2563EB.toInt() else 0xFFEAF0FB.toInt(), 18)
        setTextColor(if (primary) 0xFFFFFFFF.toInt() else ContextCompat.getColor(c, R.color.brand_blue))
        setOnClickListener { onClick() }
    }

    /** 调系统分享面板把视频文件发出去（FileProvider，安全地把 content:// 给别的 App）。 */
    private fun shareVideo(c: Context, path: String) {
        // The file is shared through a FileProvider content URI under the packageName.fileprovider
        // authority, and the read flag lets the receiving app open it. A missing file or any
        // exception here shows a message instead of crashing.
        try {
            val file = File(path)
            if (!file.exists()) { Ui.snack(requireView(), "视频文件不存在"); return }
            val uri = FileProvider.getUriForFile(c, "${c.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "video/mp4"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "分享视频"))
        } catch (e: Exception) {
            Ui.snack(requireView(), "分享失败: ${e.message}")
        }
    }

    /**
     * Flips membership, updates this card and the counter; removing the last selected id leaves
     * selection mode, which re-renders the grid.
     */
    private fun toggleSelect(id: Long, card: LinearLayout) {
        if (id in selectedIds) selectedIds.remove(id) else selectedIds.add(id)
        applyCardSelect(card, id in selectedIds)
        selectCount.text = "已选 ${selectedIds.size} 项"
        if (selectedIds.isEmpty()) exitSelect()
    }

    /**
     * Selected cards are dimmed to 70% opacity and show the check mark.
     */
    private fun applyCardSelect(card: LinearLayout, sel: Boolean) {
        card.alpha = if (sel) 0.7f else 1f
        // 在 wrap 里找 tag=check
        try {
            // This relies on the card's first child being the FrameLayout built in buildCard; a
            // failed cast is swallowed, so only the alpha changes.
            val wrap = card.getChildAt(0) as FrameLayout
            for (i in 0 until wrap.childCount) {
                val ch = wrap.getChildAt(i)
                if (ch.tag == "check") ch.visibility = if (sel) View.VISIBLE else View.GONE
            }
        } catch (e: Exception) { }
    }

    private fun exitSelect() {
        // Re-rendering from currentList rebuilds every card unselected, because selectedIds was
        // just cleared.
        selecting = false; selectedIds.clear(); selectBar.visibility = View.GONE; render(currentList)
    }

    private fun confirmBatchDelete() {
        // Nothing to confirm when no card is selected.
        if (selectedIds.isEmpty()) return
        val ctx = requireContext()
        Ui.confirm(ctx, "删除作品", "删除选中的 ${selectedIds.size} 个作品？视频文件会一并删除", "删除") {
            viewLifecycleOwner.lifecycleScope.launch {
                val dao = AppDatabase.get(requireContext()).videoDao()
                // Each selected id is looked up in a fresh snapshot to get its file path; ids
                // absent from the snapshot are skipped. A failed file delete is ignored so the
                // loop continues with the remaining ids.
                val all = dao.latestSnapshot()
                selectedIds.toList().forEach { id ->
                    val v = all.firstOrNull { it.id == id } ?: return@forEach
                    dao.deleteById(id); try { File(v.path).delete() } catch (e: Exception) { }
                }
                // The count comes from selectedIds before exitSelect clears it.
                Ui.snack(requireView(), "已删除 ${selectedIds.size} 个作品")
                exitSelect()
            }
        }
    }

    /**
     * Month-day and 24-hour time with no year; for example a timestamp on 3 March at 14:05 prints
     * 03-03 14:05.
     */
    private fun date(ms: Long) = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ms))
    /**
     * Durations truncate to whole seconds and minutes are not capped: 125,900 ms gives 125 s and
     * prints 2:05, while 3,600,000 ms prints 60:00.
     */
    private fun fmt(ms: Long): String { val s = ms / 1000; return "%d:%02d".format(s / 60, s % 60) }
}
