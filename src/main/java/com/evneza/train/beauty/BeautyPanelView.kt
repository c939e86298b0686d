/*
 * Builds a bottom panel of four 0-100 sliders entirely in code and reports their values as a
 * BeautyFilterEngine.Config. Construction adds a header, the sliders and a button row in order,
 * and registers each SeekBar in a map keyed by its display name. Every slider listener rebuilds a
 * whole Config from all registered sliders, so the callback gets all four current values, not just
 * the one that moved. Reset pushes the defaults back through the sliders, which fires the same
 * listeners; show and hide slide the panel by its own height.
 */
package com.evneza.train.beauty

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * 美颜控制面板
 *
 * 使用方式：
 *   panel.onConfigChanged = { config -> engine.applyConfig(config) }
 *   panel.show() / panel.hide()
 */
class BeautyPanelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Runs on every progress change, whether from a drag or from code, because the listener
     * ignores fromUser.
     */
    var onConfigChanged: ((BeautyFilterEngine.Config) -> Unit)? = null
    /**
     * Invoked only by the 关闭美颜 button; the rotated close glyph in the header hides the panel
     * without calling it.
     */
    var onDismiss: (() -> Unit)? = null

    /**
     * Never reassigned, so it always holds the defaults; it seeds the sliders, fills in
     * unregistered ones and is the target of reset.
     */
    private val config = BeautyFilterEngine.Config()
    /**
     * The keys must match the names passed to makeSlider, since the listener and reset look
     * sliders up by these exact strings.
     */
    private val sliders = mutableMapOf<String, SeekBar>()
    private val labels  = mutableMapOf<String, TextView>()

    init {
        orientation = VERTICAL
        setPadding(dp(20), dp(16), dp(20), dp(32))
        background = GradientDrawable().apply {
            setColor(Color.parseColor("#F20B0F17"))
            // Eight values give x/y radius pairs per corner; only the first two corners are
            // rounded, so the sheet's bottom edge stays square.
            cornerRadii = floatArrayOf(dp(20).toFloat(), dp(20).toFloat(), 0f, 0f, 0f, 0f, 0f, 0f)
        }
        elevation = dp(12).toFloat()
        addView(makeHeader())
        addView(makeDivider())
        addView(makeSlider("磨皮", config.smooth))
        addView(makeDivider())
        addView(makeSlider("美白", config.whiten))
        addView(makeDivider())
        addView(makeSlider("红润", config.rosy))
        addView(makeDivider())
        addView(makeSlider("锐化", config.sharpen))
        addView(makeDivider())
        addView(makeBottomButtons())
    }

    /**
     * Rounds to the nearest pixel, e.g. 20 dp at density 2.625 gives 52.5 + 0.5 = 53.
     */
    private fun dp(v: Int) = (v * context.resources.displayMetrics.density + 0.5f).toInt()

    private fun makeHeader(): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(4), 0, dp(4))
        addView(TextView(context).apply {
            text = "美颜调节"
            textSize = 17f
            setTextColor(Color.WHITE)
            // Zero width with weight 1 lets the title take the spare space and pushes the close
            // glyph to the right edge.
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        })
        addView(TextView(context).apply {
            text = "+"
            textSize = 28f
            setTextColor(Color.parseColor("#2563EB"))
            setPadding(dp(16), 0, dp(4), 0)
            // A plus turned 45 degrees draws as a cross.
            rotation = 45f
            setOnClickListener { hide() }
        })
    }

    private fun makeDivider() = View(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 1)
        setBackgroundColor(Color.parseColor("#33FFFFFF"))
    }

    private fun makeSlider(name: String, value: Int): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(0, dp(10), 0, dp(10))

            val valueLabel = TextView(context).apply {
                text = value.toString()
                textSize = 15f
                setTextColor(Color.parseColor("#2563EB"))
                setPadding(dp(12), 0, 0, 0)
            }
            addView(LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(context).apply {
                    text = name
                    textSize = 15f
                    setTextColor(Color.parseColor("#CCCCCC"))
                    layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(valueLabel)
            })

            val seekBar = SeekBar(context).apply {
                max = 100
                // Progress is set before the listener is attached, so the initial value does not
                // trigger onConfigChanged.
                progress = value
                thumbTintList = ColorStateList.valueOf(Color.parseColor("#2563EB"))
                progressTintList = ColorStateList.valueOf(Color.parseColor("#2563EB"))
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                        valueLabel.text = p.toString()
                        // A slider not yet in the map falls back to its default value.
                        val newConfig = config.copy(
                            smooth  = sliders["磨皮"]?.progress ?: config.smooth,
                            whiten  = sliders["美白"]?.progress ?: config.whiten,
                            rosy    = sliders["红润"]?.progress ?: config.rosy,
                            sharpen = sliders["锐化"]?.progress ?: config.sharpen
                        )
                        onConfigChanged?.invoke(newConfig)
                    }
                    override fun onStartTrackingTouch(s: SeekBar) {}
                    override fun onStopTrackingTouch(s: SeekBar) {}
                })
            }
            addView(seekBar)
            sliders[name] = seekBar
            labels[name] = valueLabel
        }
    }

    private fun makeBottomButtons() = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(0, dp(12), 0, 0)

        addView(makeBtn("重置") {
            // Each slider whose progress actually changes notifies its listener, so one reset can
            // emit up to four configs, the last holding all defaults.
            listOf("磨皮" to config.smooth, "美白" to config.whiten, "红润" to config.rosy, "锐化" to config.sharpen).forEach { (k, v) ->
                sliders[k]?.progress = v
            }
        })
        // Fixed 24 dp spacer between the two buttons.
        addView(View(context).apply { layoutParams = LayoutParams(dp(24), 1) })
        addView(makeBtn("关闭美颜") {
            onDismiss?.invoke()
            hide()
        })
    }

    private fun makeBtn(text: String, onClick: () -> Unit) = TextView(context).apply {
        this.text = text
        textSize = 14f
        setTextColor(Color.WHITE)
        setPadding(dp(28), dp(12), dp(28), dp(12))
        background = GradientDrawable().apply {
            setColor(Color.parseColor("#33FFFFFF"))
            cornerRadius = dp(20).toFloat()
        }
        setOnClickListener { onClick() }
    }

    fun show() {
        visibility = View.VISIBLE
        // Starts one panel height below its resting place; before the first layout height is 0 and
        // the panel appears without sliding.
        translationY = height.toFloat()
        animate().translationY(0f).setDuration(280)
            .setInterpolator(android.view.animation.DecelerateInterpolator()).start()
    }

    fun hide() {
        // Visibility becomes GONE only when the animation ends, so isVisible stays true while the
        // panel slides out.
        animate().translationY(height.toFloat()).setDuration(200)
            .setInterpolator(android.view.animation.DecelerateInterpolator())
            .withEndAction { visibility = View.GONE }
            .start()
    }

    fun isVisible(): Boolean = visibility == View.VISIBLE
}
