/*
 * Records front-camera video with a floating script panel that scrolls on its own or follows the
 * speaker's voice. onCreate builds every view in code and starts the camera once camera and
 * microphone access are granted. The record button runs a countdown, then actuallyStartRecording.
 * CameraX's Finalize event then leads to stopRecording and onSaved, which inserts a database row
 * and shows a completion card. All timers share mainHandler on the main looper, and the flags
 * isRecording, isPlaying, isInlineEditing and controlsVisible decide whether each looping runnable
 * reposts itself or stops.
 */
package com.evneza.train.ui.teleprompter

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.ThumbnailUtils
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evneza.train.R
import com.evneza.train.asr.ScriptTokenizer
import com.evneza.train.asr.SenseVoiceAsr
import com.evneza.train.asr.VoskAsr
import com.evneza.train.asr.WordTracker
import com.evneza.train.beauty.BeautyFilterEngine
import com.evneza.train.beauty.BeautyPanelView
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.VideoEntity
import com.evneza.train.ui.common.Ui
import com.evneza.train.ui.video.PreviewActivity
import java.io.File
import kotlinx.coroutines.launch

/**
 * 口播拍摄页：
 *  - 相机全屏预览 + 可拖动、可调高度的悬浮提词面板
 *  - 智能模式（识别跟读高亮）· 匀速滚动（录制时自动滚动）
 *  - 倒数后开始录制
 *  - 美颜 · 镜像 · 编辑提词 · 字幕
 *  - 录制 → 落库 → 拍摄完成卡（内嵌 VideoView 回看）
 *  - 悬浮控件自动隐藏：录制时隐藏，常规模式 4s 无操作自动淡出
 */
class TeleprompterActivity : AppCompatActivity() {

    /**
     * Built in onCreate and used without null checks afterwards, so none of these views may be
     * touched before setContentView runs.
     */
    private lateinit var previewView: PreviewView
    private lateinit var panel: LinearLayout
    private lateinit var controlRow: LinearLayout
    private lateinit var modeRow: LinearLayout
    private lateinit var teleScroll: ScrollView
    private lateinit var teleText: TextView
    private lateinit var teleEdit: EditText
    private lateinit var recBtn: ImageView
    private lateinit var recordTime: TextView
    private lateinit var thumbView: ImageView
    private lateinit var overlayPanel: LinearLayout
    private lateinit var modeConst: TextView
    private lateinit var modeAi: TextView
    private lateinit var speedLabel: TextView
    private lateinit var fontSizeLabel: TextView
    private lateinit var mirrorBtn: TextView
    private lateinit var countdownText: TextView
    private lateinit var subtitleView: TextView

    /**
     * Nullable because each is created once in onCreate or showOverlay, and onDestroy reaches them
     * through safe calls.
     */
    private var beautyPanel: BeautyPanelView? = null
    private var beautyEngine: BeautyFilterEngine? = null
    private var beautySurface: GLSurfaceView? = null
    private var overlayVideo: VideoView? = null

    private var cameraProvider: ProcessCameraProvider? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Holds the active CameraX recording; stopRecording calls stop on it and clears it, which ends
     * the take and triggers the Finalize event.
     */
    private var recording: Recording? = null
    /**
     * The take being written now, while lastVideo is whichever file the thumbnail button opens.
     */
    private var outputFile: File? = null
    private var lastVideo: File? = null

    private var isRecording = false
    /**
     * True while the uniform scroll loop is active; stopPlay clears it, and the loop checks it on
     * every tick.
     */
    private var isPlaying = false
    private var isInlineEditing = false
    private var subtitleOn = false
    /**
     * scriptText starts as the intent extra and is replaced whenever inline editing ends.
     */
    private var scriptText: String = ""; private var scriptTitle: String = ""

    /**
     * recordStart is a wall-clock millisecond stamp; the on-screen timer and the saved duration
     * are both measured from it.
     */
    private var recordTimer: Runnable? = null; private var recordStart = 0L
    private var playTimer: Runnable? = null

    // 悬浮自适应
    private var scrollSpeed = 5; private var fontSize = 21
    /**
     * currentMode holds only "ai" or "uniform"; every mode check compares against these two
     * strings.
     */
    private var mirrorEnabled = false; private var currentMode = "uniform"
    /**
     * Drag and resize share panelLastTouchY, and each gesture snapshots its own starting margin or
     * height on ACTION_DOWN.
     */
    private var panelLastTouchY = 0f; private var panelInitHeight = 0
    private var panelInitTopMargin = 0; private var isResizingPanel = false
    private var isDraggingPanel = false; private var panelScreenH = 0
    /**
     * Placeholder limits used until panel.post replaces them with values based on the measured
     * root height.
     */
    private var panelMinH = 200; private var panelMaxH = 900

    // 控件自动隐藏
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only one auto-hide callback is pending at a time, because scheduleAutoHide removes the old
     * one before posting a new one.
     */
    private var autoHideRunnable: Runnable? = null
    private var controlsVisible = true

    // 倒数（每 800ms 递减，结束后开始录制）
    private var countingDown = false
    /**
     * Trace: startWithCountdown shows "3" and fires this after 800 ms with n = 3; it shows 3, 2
     * and 1 on successive ticks, and on the fourth tick it hides the digit and starts recording,
     * about 3.2 s after the tap.
     */
    private val countdownRunnable = object : Runnable {
        var n = 3
        override fun run() {
            if (n > 0) { countdownText.text = "$n"; countdownText.visibility = View.VISIBLE; n--; mainHandler.postDelayed(this, 800L) }
            else { countdownText.visibility = View.GONE; countingDown = false; actuallyStartRecording() }
        }
    }

    // Vosk AI 跟读高亮
    private var voskAsr: VoskAsr? = null; private var senseAsr: SenseVoiceAsr? = null
    private var wordTracker: WordTracker? = null
    /**
     * Nothing in this class turns this off, so applyHighlight always takes the span-building path.
     */
    private var highlightEnabled = true
    private var currentHighlightColor: Int = 0xFF59E1C2.toInt()
    /**
     * partialAsrText is what the screen shows (committed text plus the current partial), while
     * subtitleText holds only committed final results.
     */
    private val partialAsrText = StringBuilder()
    private val subtitleText = StringBuilder()

    /**
     * Intent extra keys that the caller uses to pass in the script body and the title.
     */
    companion object { const val EXTRA_SCRIPT_TEXT = "script_text"; const val EXTRA_SCRIPT_TITLE = "script_title" }

    private fun dp(value: Int): Int = Ui.dp(this, value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives an empty script, which teleText replaces with a prompt, and a
        // missing title falls back to a default label.
        scriptText = intent.getStringExtra(EXTRA_SCRIPT_TEXT) ?: ""
        scriptTitle = intent.getStringExtra(EXTRA_SCRIPT_TITLE) ?: "口播拍摄"

        val root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#0B0F17")) }

        // ── 相机全屏 ──
        previewView = PreviewView(this).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
        root.addView(previewView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Stacked above the camera preview but hidden; initBeauty creates the filter engine on it.
        beautySurface = GLSurfaceView(this).apply { visibility = View.GONE }
        root.addView(beautySurface, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // ── 顶栏（半透明） ──
        root.addView(FrameLayout(this).apply {
            setPadding(dp(12), dp(8), dp(12), dp(8))
            addView(ImageView(this@TeleprompterActivity).apply {
                setImageResource(R.drawable.ic_back); setColorFilter(Color.parseColor("#AAFFFFFF"))
                setPadding(dp(4), dp(4), dp(4), dp(4))
                layoutParams = FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER_VERTICAL or Gravity.START)
                setOnClickListener { finish() }
            })
            addView(TextView(this@TeleprompterActivity).apply {
                text = scriptTitle; textSize = 13f; setTextColor(Color.parseColor("#AAFFFFFF"))
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            })
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))

        // ── 悬浮（自适应） ──
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(this@TeleprompterActivity, R.drawable.bg_teleprompter_panel)
            elevation = dp(6).toFloat()
            addView(FrameLayout(this@TeleprompterActivity).apply {
                background = null
                layoutParams = LinearLayout.LayoutParams(dp(160), dp(30)).apply { gravity = Gravity.CENTER_HORIZONTAL }
                addView(View(this@TeleprompterActivity).apply {
                    background = Ui.rounded(this@TeleprompterActivity, Color.parseColor("#40FFFFFF"), 2)
                }, FrameLayout.LayoutParams(dp(60), dp(4), Gravity.CENTER))
                // The top strip acts as the drag handle, and it moves the whole panel by changing
                // its top margin inside root.
                setOnTouchListener { _, ev ->
                    when (ev.action) {
                        MotionEvent.ACTION_DOWN -> { isDraggingPanel = true; panelLastTouchY = ev.rawY; panelInitTopMargin = (panel.layoutParams as FrameLayout.LayoutParams).topMargin; true }
                        MotionEvent.ACTION_MOVE -> {
                            if (!isDraggingPanel) return@setOnTouchListener false
                            val dy = (ev.rawY - panelLastTouchY).toInt()
                            val lp = panel.layoutParams as FrameLayout.LayoutParams
                            // The margin stays between 0 and screen height minus panel height, so
                            // the panel cannot leave the screen. Before panel.post has measured
                            // the screen, panelScreenH is 0 and the margin is pinned to 0.
                            lp.topMargin = (panelInitTopMargin + dy).coerceIn(0, maxOf(0, panelScreenH - panel.height)); panel.layoutParams = lp; true
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { isDraggingPanel = false; true }
                        else -> false
                    }
                }
            })
            // 模式行
            addView(LinearLayout(this@TeleprompterActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setPadding(dp(12), 0, dp(12), dp(4)); modeRow = this
                modeAi = glassPill("智能", true) { switchMode("ai") }
                modeConst = glassPill("匀速滚动", true) { switchMode("uniform") }
                addView(modeAi, LinearLayout.LayoutParams(0, dp(34), 1f).apply { marginEnd = dp(5) })
                addView(modeConst, LinearLayout.LayoutParams(0, dp(34), 1f).apply { marginStart = dp(5) })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // 文字区
            addView(FrameLayout(this@TeleprompterActivity).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                teleScroll = ScrollView(this@TeleprompterActivity).apply {
                    isFocusable = false; isFocusableInTouchMode = false; isVerticalScrollBarEnabled = false
                    teleText = TextView(this@TeleprompterActivity).apply {
                        // A blank script shows a hint line in place of empty text.
                        text = if (scriptText.isBlank()) "点击下方 + 选择或输入提词文案" else scriptText; this.textSize = fontSize.toFloat()
                        typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE); setLineSpacing(dp(6).toFloat(), 1.0f)
                        setPadding(dp(14), dp(8), dp(14), dp(8))
                    }; addView(teleText)
                }
                addView(teleScroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // A top and a bottom gradient of 52 dp each fade the text under the panel edges.
                addView(View(this@TeleprompterActivity).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#C40B0F17"), Color.parseColor("#000B0F17"))) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52), Gravity.TOP))
                addView(View(this@TeleprompterActivity).apply { background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(Color.parseColor("#C40B0F17"), Color.parseColor("#000B0F17"))) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52), Gravity.BOTTOM))
            })
            // 编辑文本框（默认隐藏）
            teleEdit = EditText(this@TeleprompterActivity).apply {
                setText(scriptText); textSize = 16f; setTextColor(Color.WHITE); setBackgroundColor(Color.TRANSPARENT)
                gravity = Gravity.TOP; visibility = View.GONE
            }; addView(teleEdit, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            // 控制行
            controlRow = LinearLayout(this@TeleprompterActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setPadding(dp(4), dp(6), dp(4), dp(8))
                addView(glassPill("A-", false) { adjustFontSize(-2) }, LinearLayout.LayoutParams(dp(32), dp(32)))
                fontSizeLabel = TextView(this@TeleprompterActivity).apply { text = "$fontSize"; textSize = 12f; setTextColor(Color.WHITE); gravity = Gravity.CENTER }
                addView(fontSizeLabel, LinearLayout.LayoutParams(dp(26), dp(32)))
                addView(glassPill("A+", false) { adjustFontSize(2) }, LinearLayout.LayoutParams(dp(32), dp(32)))
                addView(divider())
                addView(glassPill("速-", false) { adjustSpeed(-1) }, LinearLayout.LayoutParams(dp(32), dp(32)))
                speedLabel = TextView(this@TeleprompterActivity).apply { text = "$scrollSpeed"; textSize = 12f; setTextColor(Color.WHITE); gravity = Gravity.CENTER }
                addView(speedLabel, LinearLayout.LayoutParams(dp(26), dp(32)))
                addView(glassPill("速+", false) { adjustSpeed(1) }, LinearLayout.LayoutParams(dp(32), dp(32)))
                addView(divider())
                mirrorBtn = glassPill("镜像", false) { toggleMirror() }
                addView(mirrorBtn, LinearLayout.LayoutParams(dp(42), dp(32)))
                addView(glassPill("美颜", false) { toggleBeautyPanel() }, LinearLayout.LayoutParams(dp(42), dp(32)))
                addView(glassPill("编辑", false) { toggleInlineEdit() }, LinearLayout.LayoutParams(dp(42), dp(32)))
                // Recolors itself through getChildAt(childCount - 1), which works only while this
                // pill stays the last child added to controlRow.
                addView(glassPill("字幕", false) { subtitleOn = !subtitleOn; (getChildAt(childCount - 1) as TextView).setTextColor(if (subtitleOn) Color.WHITE else Color.parseColor("#80FFFFFF")) }, LinearLayout.LayoutParams(dp(42), dp(32)))
            }; addView(controlRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // 字幕
            subtitleView = TextView(this@TeleprompterActivity).apply {
                text = "字幕识别：关闭"; textSize = 11f; setTextColor(Color.parseColor("#99B9CFFF")); maxLines = 2
                setPadding(dp(14), 0, dp(14), dp(8)); visibility = View.GONE
            }; addView(subtitleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // resize handle
            addView(FrameLayout(this@TeleprompterActivity).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(22))
                addView(View(this@TeleprompterActivity).apply { background = Ui.rounded(this@TeleprompterActivity, Color.parseColor("#40FFFFFF"), 2) }, FrameLayout.LayoutParams(dp(60), dp(4), Gravity.CENTER))
                // The bottom strip resizes the panel: its height follows the finger and is clamped
                // to the range panelMinH to panelMaxH.
                setOnTouchListener { _, ev ->
                    when (ev.action) {
                        MotionEvent.ACTION_DOWN -> { isResizingPanel = true; panelLastTouchY = ev.rawY; panelInitHeight = panel.height; true }
                        MotionEvent.ACTION_MOVE -> {
                            if (!isResizingPanel) return@setOnTouchListener false
                            val dy = (ev.rawY - panelLastTouchY).toInt()
                            val newH = (panelInitHeight + dy).coerceIn(panelMinH, panelMaxH)
                            val lp = panel.layoutParams; lp.height = newH; panel.layoutParams = lp; true
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { isResizingPanel = false; true }
                        else -> false
                    }
                }
            })
        }
        // The panel starts 250 dp tall and sits 66 dp from the top, below the title bar.
        root.addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(250), Gravity.TOP)
            .apply { setMargins(dp(10), dp(66), dp(10), 0) })
        // Posted so that it runs after the first layout, when root.height is known. For example, a
        // 2400 px root at density 3 gives a minimum of 540 px and a maximum of 1800 px.
        panel.post {
            panelScreenH = root.height
            panelMinH = dp(180)
            panelMaxH = maxOf(panelMinH, panelScreenH - dp(200))
        }

        // ── 底栏：计时 + 拍摄键 + 缩略图 ──
        root.addView(FrameLayout(this).apply {
            setPadding(0, dp(12), 0, dp(30))
            recordTime = TextView(this@TeleprompterActivity).apply { text = "00:00"; textSize = 20f; typeface = Typeface.MONOSPACE; setTextColor(Color.parseColor("#8899AABB")) }
            addView(recordTime, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
            recBtn = ImageView(this@TeleprompterActivity).apply {
                setImageResource(R.drawable.ic_mic); setColorFilter(Color.WHITE)
                background = ContextCompat.getDrawable(this@TeleprompterActivity, R.drawable.bg_record_btn)
                setPadding(dp(26), dp(26), dp(26), dp(26)); elevation = dp(6).toFloat()
                layoutParams = FrameLayout.LayoutParams(dp(84), dp(84), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply { bottomMargin = dp(14) }
                // A tap stops an active recording and is ignored during a countdown; any other tap
                // starts the countdown.
                setOnClickListener {
                    if (isRecording) stopRecording()
                    else if (countingDown) return@setOnClickListener
                    else startWithCountdown()
                }
            }; addView(recBtn)
            thumbView = ImageView(this@TeleprompterActivity).apply {
                setImageResource(R.drawable.ic_gallery); setColorFilter(Color.parseColor("#80FFFFFF"))
                background = Ui.rounded(this@TeleprompterActivity, Color.parseColor("#330B0F17"), 10)
                scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true; outlineProvider = ViewOutlineProvider.BACKGROUND
                // Centres the 44 dp thumbnail between the right edge of the 84 dp record button
                // and the screen edge. For example, a 1080 px width at density 3 gives recRight =
                // 540 + 126 = 666 and rightMargin = (1080 - 666 - 132) / 2 = 141.
                layoutParams = FrameLayout.LayoutParams(dp(44), dp(58), Gravity.END or Gravity.BOTTOM).apply {
                    val recRight = resources.displayMetrics.widthPixels / 2 + dp(42)
                    rightMargin = (resources.displayMetrics.widthPixels - recRight - dp(44)) / 2; bottomMargin = dp(27)
                }
                // Does nothing until some .mp4 has been found in the cache or saved.
                setOnClickListener { lastVideo?.let { startActivity(Intent(this@TeleprompterActivity, PreviewActivity::class.java).putExtra("path", it.absolutePath)) } }
            }; addView(thumbView)
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200), Gravity.BOTTOM))

        // ── 美颜面板 ──
        beautyPanel = BeautyPanelView(this).apply {
            visibility = View.GONE
        }
        // The beauty panel floats 140 dp above the bottom, clear of the record button.
        root.addView(beautyPanel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
            .apply { bottomMargin = dp(140) })

        // ── 拍摄完成透明遮罩 ──
        overlayPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setBackgroundColor(Color.parseColor("#990B0F17")); visibility = View.GONE }
        root.addView(overlayPanel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // ── 倒数 ──
        countdownText = TextView(this).apply { textSize = 64f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE); gravity = Gravity.CENTER; visibility = View.GONE; background = Ui.rounded(this@TeleprompterActivity, Color.parseColor("#C70B0F17"), 26); setPadding(dp(34), dp(22), dp(34), dp(22)) }
        root.addView(countdownText, FrameLayout.LayoutParams(dp(128), dp(128), Gravity.CENTER))

        setContentView(root)
        // renderMode builds the initial WordTracker from the text already set, and
        // checkPermissions either starts the camera now or waits for the permission result.
        initBeauty(); renderMode(); loadLastVideoThumb(); checkPermissions()
        scheduleAutoHide()
    }

    // ── 触摸：按下时显示控件或重置自动隐藏 ──
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any touch-down anywhere either reveals the hidden control rows or pushes the 4 s
        // auto-hide back. Recording and inline editing are excluded, so taps then leave the rows
        // as they are.
        if (ev.action == MotionEvent.ACTION_DOWN && !isRecording && !isInlineEditing) {
            if (!controlsVisible) showControls() else scheduleAutoHide()
        }
        return super.dispatchTouchEvent(ev)
    }

    // ── 控件自动隐藏 ──
    private fun toggleControls() { controlsVisible = !controlsVisible; if (controlsVisible) showControls() else hideControls(true) }
    private fun showControls() { controlsVisible = true
        // Only rows that are not already visible are faded in, so a visible row does not flicker
        // back to transparent.
        if (modeRow.visibility != View.VISIBLE) { modeRow.alpha = 0f; modeRow.visibility = View.VISIBLE; modeRow.animate().alpha(1f).setDuration(200).start() }
        if (controlRow.visibility != View.VISIBLE) { controlRow.alpha = 0f; controlRow.visibility = View.VISIBLE; controlRow.animate().alpha(1f).setDuration(200).start() }
        scheduleAutoHide()
    }
    private fun hideControls(animated: Boolean) { controlsVisible = false
        autoHideRunnable?.let { mainHandler.removeCallbacks(it) }
        if (animated) {
            // 不隐藏文字区域！只隐藏控制按钮行
            modeRow.animate().alpha(0f).setDuration(200).withEndAction { modeRow.visibility = View.GONE }.start()
            controlRow.animate().alpha(0f).setDuration(200).withEndAction { controlRow.visibility = View.GONE }.start()
        } else { modeRow.visibility = View.GONE; controlRow.visibility = View.GONE }
    }
    private fun scheduleAutoHide() { autoHideRunnable?.let { mainHandler.removeCallbacks(it) }
        // Conditions are checked again when the runnable fires, because recording or editing may
        // have started during the 4 s wait.
        autoHideRunnable = Runnable { if (!isRecording && controlsVisible && !isInlineEditing) hideControls(true) }
        mainHandler.postDelayed(autoHideRunnable!!, 4000L)
    }

    /**
     * The active flag sets only the initial text color; renderMode and the toggles recolor the
     * pills later.
     */
    private fun glassPill(label: String, active: Boolean, onClick: () -> Unit): TextView =
        TextView(this).apply { text = label; textSize = 11f; gravity = Gravity.CENTER
            setTextColor(if (active) Color.WHITE else Color.parseColor("#80FFFFFF"))
            background = ContextCompat.getDrawable(this@TeleprompterActivity, R.drawable.bg_btn_round_glass)
            setOnClickListener { onClick() }
        }

    private fun switchMode(mode: String) {
        // Switching modes stops any running scroll loop before the new mode is drawn.
        if (mode == currentMode) return; if (isPlaying) stopPlay(); currentMode = mode; renderMode() }
    private fun renderMode() {
        val isAi = currentMode == "ai"
        modeAi.setBackgroundColor(if (isAi) Color.parseColor("#40FFFFFF") else 0); modeConst.setBackgroundColor(if (!isAi) Color.parseColor("#40FFFFFF") else 0)
        modeAi.setTextColor(if (isAi) Color.WHITE else Color.parseColor("#80FFFFFF")); modeConst.setTextColor(if (isAi) Color.parseColor("#80FFFFFF") else Color.WHITE)
        // Entering uniform mode while idle rebuilds the tracker and strips all highlight spans
        // from the text.
        if (!isAi && !isRecording) { rebuildWordTracker(); applyHighlightReset() }
    }

    /**
     * In uniform mode this starts only during recording. The loop scrolls scrollSpeed × 2 px every
     * 50 ms, so speed 5 gives 200 px/s and the range 1 to 10 gives 40 to 400 px/s.
     */
    private fun togglePlay() { if (currentMode == "uniform" && !isRecording) return; if (isPlaying) stopPlay() else { isPlaying = true; playTimer = object : Runnable { override fun run() { if (!isPlaying) return; teleScroll.smoothScrollBy(0, scrollSpeed * 2); mainHandler.postDelayed(this, 50) } }; mainHandler.post(playTimer!!) } }
    private fun stopPlay() { isPlaying = false; playTimer?.let { mainHandler.removeCallbacks(it) }; playTimer = null }
    /**
     * Font size moves in steps of 2 within 14 to 40 and is applied to both the display and the
     * edit view.
     */
    private fun adjustFontSize(delta: Int) { fontSize = (fontSize + delta).coerceIn(14, 40); teleText.textSize = fontSize.toFloat(); teleEdit.textSize = fontSize.toFloat(); fontSizeLabel.text = "$fontSize" }
    private fun adjustSpeed(delta: Int) { scrollSpeed = (scrollSpeed + delta).coerceIn(1, 10); speedLabel.text = "$scrollSpeed" }
    /**
     * scaleX = -1 flips the text horizontally, and the edit view copies it so both read the same
     * way.
     */
    private fun toggleMirror() { mirrorEnabled = !mirrorEnabled; teleText.scaleX = if (mirrorEnabled) -1f else 1f; teleEdit.scaleX = teleText.scaleX; mirrorBtn.setTextColor(if (mirrorEnabled) Color.WHITE else Color.parseColor("#80FFFFFF")) }
    private fun toggleInlineEdit() { isInlineEditing = !isInlineEditing
        // Editing stops scrolling and forces both control rows visible, because auto-hide is
        // suppressed while editing.
        if (isInlineEditing) { stopPlay(); teleEdit.setText(teleText.text); teleScroll.visibility = View.GONE; teleEdit.visibility = View.VISIBLE; controlRow.visibility = View.VISIBLE; modeRow.visibility = View.VISIBLE }
        else { teleEdit.visibility = View.GONE; teleScroll.visibility = View.VISIBLE; scriptText = teleEdit.text.toString(); teleText.text = scriptText; rebuildWordTracker() }
    }

    // ── 倒数 ──
    private fun startWithCountdown() { countingDown = true; countdownRunnable.n = 3; countdownText.text = "3"; countdownText.visibility = View.VISIBLE; mainHandler.postDelayed(countdownRunnable, 800) }
    // ── 录制 ──
    private fun actuallyStartRecording() {
        // When the camera never bound (for example, permission was denied), this reports that the
        // camera is not ready and nothing else changes.
        val vc = videoCapture ?: run { Ui.snack(previewView, "摄像头未就绪"); return }
        isRecording = true; recordStart = System.currentTimeMillis(); subtitleText.clear(); partialAsrText.clear()
        recBtn.background = ContextCompat.getDrawable(this, R.drawable.bg_record_btn_red)
        recordTime.setTextColor(Color.parseColor("#FFFF6B6B"))
        hideControls(true); beautyPanel?.takeIf { it.visibility == View.VISIBLE }?.let { it.visibility = View.GONE }
        // Redraws every 500 ms as mm:ss; for example, 125 s elapsed shows "02:05".
        recordTimer = object : Runnable { override fun run() { if (!isRecording) return; val dur = (System.currentTimeMillis() - recordStart) / 1000; recordTime.text = "%02d:%02d".format(dur / 60, dur % 60); mainHandler.postDelayed(this, 500) } }
        mainHandler.post(recordTimer!!)
        // AI mode leaves scrolling to applyHighlight, and uniform mode starts the timed scroll
        // loop. Both begin from a fresh tracker.
        if (currentMode == "ai") { if (isPlaying) stopPlay(); rebuildWordTracker() } else { if (!isPlaying) togglePlay(); rebuildWordTracker() }
        // 字幕或 AI 模式：启动 Vosk 识别跟读
        if (subtitleOn || currentMode == "ai") { subtitleView.visibility = View.VISIBLE
            // The second callback reports that recognition is unavailable without stopping the
            // recording. Recognition starts from the fourth callback, after prepare.
            voskAsr = VoskAsr(this, { t, f -> onAsr(t, f) }, { runOnUiThread { subtitleView.text = "识别引擎不可用，录制不受影响" } }, { }, { runOnUiThread { try { voskAsr?.start() } catch (_: Exception) {} } })
            voskAsr?.prepare()
        }
        // The timestamped name in cacheDir is what loadLastVideoThumb later scans for.
        outputFile = File(cacheDir, "evneza_${System.currentTimeMillis()}.mp4")
        // onSaved runs only on the Finalize event. A recording that ended on its own is stopped
        // here first; one that failed leaves no take (a source gone inactive still keeps a valid file).
        recording = vc.output.prepareRecording(this, FileOutputOptions.Builder(outputFile!!).build()).withAudioEnabled()
            .start(ContextCompat.getMainExecutor(this)) { evt ->
                if (evt is VideoRecordEvent.Finalize) runOnUiThread {
                    if (isRecording) stopRecording()
                    if (evt.hasError() && evt.error != VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE) { outputFile?.delete(); Ui.snack(previewView, "录制失败，未保存") } else onSaved()
                }
            }
    }

    // ── AI 识别结果（Vosk AI 跟读高亮） ──
    private fun onAsr(text: String, isFinal: Boolean) {
        // Callbacks may arrive off the main thread, so all buffer and view updates are moved onto
        // it.
        runOnUiThread {
            // A partial result replaces the previous partial instead of piling up: the display is
            // always committed text plus the current partial. For example, committed "大家好" plus
            // partial "今天" shows "大家好今天".
            // A final result replaces the partial of the same utterance.
            if (isFinal) { subtitleText.append(text); partialAsrText.clear().append(subtitleText) }
            else { partialAsrText.clear(); partialAsrText.append(subtitleText).append(text) }
            // Shows a listening placeholder until there is any non-blank recognized text.
            subtitleView.text = "${partialAsrText}".let { s -> if (s.isBlank()) "正在聆听..." else s }
            // The tracker receives the whole accumulated transcript each time, not just the newest
            // fragment.
            if (currentMode == "ai") { wordTracker?.onAsrResult(partialAsrText.toString()); applyHighlight() }
        }
    }
    /**
     * Tokenizes the plain displayed text, so span offsets from the tracker index into that same
     * string. Empty text leaves no tracker, and applyHighlight then returns early.
     */
    private fun rebuildWordTracker() { val text = teleText.text.toString(); wordTracker = if (text.isNotEmpty()) WordTracker(ScriptTokenizer.tokenize(text)) else null }
    private fun applyHighlight() { val tracker = wordTracker ?: return
        if (!highlightEnabled) { applyHighlightReset(); return }
        // Each pass starts from plain text, so spans from the previous pass are dropped instead of
        // stacking up.
        val text = teleText.text.toString(); val spannable = SpannableString(text)
        val positions = tracker.currentPositions()
        for (ws in positions) { when (ws.state) {
            WordTracker.WordState.SPOKEN -> spannable.setSpan(ForegroundColorSpan(0xFF8A939E.toInt()), ws.start, ws.end, 0)
            WordTracker.WordState.CURRENT -> {
                // Keeps the RGB bits of currentHighlightColor and forces the alpha byte to 0x80,
                // giving a half-transparent background behind the current word.
                spannable.setSpan(BackgroundColorSpan((currentHighlightColor and 0x00FFFFFF) or 0x80000000.toInt()), ws.start, ws.end, 0)
                spannable.setSpan(ForegroundColorSpan(Color.WHITE), ws.start, ws.end, 0)
                spannable.setSpan(StyleSpan(Typeface.BOLD), ws.start, ws.end, 0)
            }
            else -> {}
        } }
        teleText.text = spannable
        if (currentMode == "ai") { tracker.currentCursor().let { c -> if (c in positions.indices) { positions[c].let { ws -> teleText.layout?.let { layout -> teleScroll.smoothScrollTo(0, maxOf(0, (layout.getLineForOffset(ws.start) * teleText.lineHeight) - teleScroll.height / 3)) } } } } }
    }
    private fun applyHighlightReset() { val s = teleText.text.toString(); teleText.text = SpannableString(s) }

    /**
     * Picks the newest .mp4 in the cache by modification time, or null when there is none.
     */
    private fun loadLastVideoThumb() { lastVideo = cacheDir.listFiles { f -> f.extension == "mp4" }?.sortedByDescending { it.lastModified() }?.firstOrNull()
        // On success the gray placeholder tint is cleared so the frame shows in its real colors;
        // any failure leaves the placeholder icon.
        lastVideo?.let { try { ThumbnailUtils.createVideoThumbnail(it.absolutePath, MediaStore.Video.Thumbnails.MINI_KIND)?.let { bmp -> thumbView.setImageBitmap(bmp); thumbView.colorFilter = null } } catch (_: Exception) {} }
    }

    private fun checkPermissions() { val p = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Request code 200 ties the request to onRequestPermissionsResult below.
        if (p.isNotEmpty()) requestPermissions(p.toTypedArray(), 200) else startCamera() }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The camera starts only when every requested permission is granted; otherwise
        // videoCapture stays null.
        if (requestCode == 200) { if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) startCamera(); return }
    }
    private fun startCamera() { val f = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so videoCapture and the preview surface are set
        // on the UI thread.
        f.addListener({ cameraProvider = f.get(); val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            val recorder = Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.FHD)).build()
            videoCapture = VideoCapture.withOutput(recorder)
            // unbindAll clears earlier use cases before the preview and recorder are bound to the
            // front camera for this activity's lifecycle.
            try { cameraProvider?.unbindAll(); cameraProvider?.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, videoCapture) }
            catch (e: Exception) { Ui.snack(previewView, "摄像头启动失败") } }, ContextCompat.getMainExecutor(this))
    }

    /**
     * isRecording is cleared first, so the Finalize handler that follows a button stop skips
     * calling this again.
     */
    private fun stopRecording() { isRecording = false; countingDown = false
        recordTimer?.let { mainHandler.removeCallbacks(it) }
        if (isPlaying) stopPlay()
        wordTracker?.reset()
        try { voskAsr?.stop() } catch (_: Exception) {}
        try { senseAsr?.stop() } catch (_: Exception) {}
        voskAsr = null; senseAsr = null
        recBtn.background = ContextCompat.getDrawable(this, R.drawable.bg_record_btn)
        recordTime.setTextColor(Color.parseColor("#8899AABB"))
        subtitleView.visibility = View.GONE
        // Stopping the recording is what leads CameraX to emit Finalize, which then decides
        // between discarding the file and onSaved.
        try { recording?.stop() } catch (_: Exception) {}; recording = null }
    /**
     * Duration is measured to whole seconds at save time; for example, 65.7 s is stored as 65000
     * ms.
     */
    private fun onSaved() { val f = outputFile ?: return; val dur = (System.currentTimeMillis() - recordStart) / 1000
        // The insert runs in a coroutine, so the card and thumbnail appear without waiting for the
        // database write.
        lifecycleScope.launch { AppDatabase.get(this@TeleprompterActivity).videoDao().insert(
            VideoEntity(path = f.absolutePath, durationMs = dur * 1000, scriptTitle = scriptTitle)) }
        lastVideo = f; try { ThumbnailUtils.createVideoThumbnail(f.absolutePath, MediaStore.Video.Thumbnails.MINI_KIND)?.let { thumbView.setImageBitmap(it); thumbView.colorFilter = null } } catch (_: Exception) {}
        recordTime.text = "00:00"; showOverlay(dur)
    }

    private fun initBeauty() {
        // The engine exists only if the GL surface was created, and panel changes are forwarded to
        // it as they happen.
        beautyEngine = beautySurface?.let { BeautyFilterEngine(it) }
        beautyEngine?.init()
        beautySurface?.visibility = View.GONE
        beautyPanel?.onConfigChanged = { config -> beautyEngine?.applyConfig(config) }
        beautyPanel?.onDismiss = { }
    }
    private fun toggleBeautyPanel() {
        val bp = beautyPanel ?: return
        // Fades the panel out, or fades it in from alpha 0, then restarts the 4 s auto-hide timer.
        if (bp.visibility == View.VISIBLE) bp.animate().alpha(0f).setDuration(200).withEndAction { bp.visibility = View.GONE }.start()
        else { bp.alpha = 0f; bp.visibility = View.VISIBLE; bp.animate().alpha(1f).setDuration(200).start() }
        scheduleAutoHide()
    }

    // ── 拍摄完成（透明，内嵌 VideoView 回看） ──
    private fun showOverlay(durSec: Long) {
        // Clearing first means each take shows exactly one card, even when the overlay is reused.
        overlayPanel.removeAllViews()
        overlayPanel.visibility = View.VISIBLE
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(24), dp(24), dp(24), dp(24))
            background = Ui.rounded(this@TeleprompterActivity, Color.parseColor("#F2141A2A"), 22)
            addView(TextView(this@TeleprompterActivity).apply { text = "拍摄完成"; textSize = 22f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE) })
            addView(TextView(this@TeleprompterActivity).apply { text = "%02d:%02d".format(durSec / 60, durSec % 60); textSize = 40f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.parseColor("#FF6B6B")); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) } })
            var replayBtn: TextView? = null
            outputFile?.let { f -> overlayVideo = VideoView(this@TeleprompterActivity).apply {
                layoutParams = LinearLayout.LayoutParams(dp(248), dp(140)).apply { topMargin = dp(14) }
                setVideoURI(Uri.fromFile(f))
                // Prepared playback rewinds to the start without looping or auto-playing; the
                // replay button starts it.
                setOnPreparedListener { mp -> mp.isLooping = false; mp.seekTo(0) }
                setOnCompletionListener { replayBtn?.text = "▶ 回看" }
                // Returning true marks the error as handled, so the default error dialog and
                // completion callback are skipped.
                setOnErrorListener { _, _, _ -> true }
            }; addView(overlayVideo) }
            addView(LinearLayout(this@TeleprompterActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) }
                replayBtn = Ui.secondaryBtn(this@TeleprompterActivity, "▶ 回看") {
                    // The replay button toggles between pause and a restart from 0, and its label
                    // follows the playback state.
                    overlayVideo?.let { vv ->
                        if (vv.isPlaying) { vv.pause(); replayBtn?.text = "▶ 回看" }
                        else { vv.seekTo(0); vv.start(); replayBtn?.text = "⏸ 暂停" }
                    }
                }
                addView(replayBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(10) })
                // Retake only closes the card, while the file and its database row remain.
                addView(Ui.secondaryBtn(this@TeleprompterActivity, "重拍") {
                    overlayVideo?.stopPlayback(); overlayVideo = null
                    overlayPanel.visibility = View.GONE
                })
                // Hands the clip path and its duration in milliseconds to PreviewActivity after
                // closing the card.
                addView(Ui.primaryBtn(this@TeleprompterActivity, "进入剪辑") { overlayVideo?.stopPlayback(); overlayVideo = null; overlayPanel.visibility = View.GONE; outputFile?.let { f -> startActivity(Intent(this@TeleprompterActivity, PreviewActivity::class.java).putExtra("path", f.absolutePath).putExtra("duration", durSec * 1000)) } }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(14) })
            })
        }
        overlayPanel.addView(card)
    }

    private fun divider(): View = View(this).apply { background = ColorDrawable(Color.parseColor("#33FFFFFF")); layoutParams = LinearLayout.LayoutParams(dp(1), dp(18)).apply { setMargins(dp(4), 0, dp(4), 0) } }

    override fun onDestroy() { super.onDestroy()
        // Removes every pending looping runnable so that none of them touches views after
        // destruction, then stops recognition, releases the GL engine and stops playback.
        listOf(playTimer, recordTimer, autoHideRunnable).forEach { it?.let { r -> mainHandler.removeCallbacks(r) } }
        mainHandler.removeCallbacks(countdownRunnable)
        try { voskAsr?.stop() } catch (_: Exception) {}
        try { senseAsr?.stop() } catch (_: Exception) {}
        beautyEngine?.release()
        overlayVideo?.stopPlayback()
    }
}
