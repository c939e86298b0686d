package com.evneza.train.ui.common

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.evneza.train.R

/** 代码建界面的公共小工具：尺寸换算、文字、圆角底、确认框、提示、按钮与空状态。 */
object Ui {
    /** dp → px，四舍五入。 */
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density + 0.5f).toInt()

    fun text(c: Context, s: String, sizeSp: Float, colorRes: Int, bold: Boolean = false): TextView =
        TextView(c).apply {
            text = s; textSize = sizeSp
            setTextColor(ContextCompat.getColor(c, colorRes))
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /** 底部轻提示。 */
    fun snack(v: View, msg: String) { Toast.makeText(v.context, msg, Toast.LENGTH_SHORT).show() }

    /** 纯色圆角底，可带描边（描边宽度单位 dp）。 */
    fun rounded(c: Context, color: Int, radiusDp: Int, strokeColor: Int = 0, strokeDp: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(c, radiusDp).toFloat()
            if (strokeDp > 0) setStroke(dp(c, strokeDp), strokeColor)
        }

    /** 二次确认：点确认键才执行 onOk。 */
    fun confirm(c: Context, title: String, msg: String, okLabel: String, onOk: () -> Unit) {
        AlertDialog.Builder(c).setTitle(title).setMessage(msg)
            .setPositiveButton(okLabel) { _, _ -> onOk() }
            .setNegativeButton("取消", null)
            .show()
    }

    fun pageTitle(c: Context, s: String): TextView = text(c, s, 24f, R.color.text_primary, true)

    fun primaryBtn(c: Context, label: String, onClick: () -> Unit): TextView =
        button(c, label, Color.WHITE, rounded(c, ContextCompat.getColor(c, R.color.brand_blue), 20), onClick)

    fun secondaryBtn(c: Context, label: String, onClick: () -> Unit): TextView =
        button(c, label, ContextCompat.getColor(c, R.color.brand_blue), rounded(c, Color.parseColor("#EAF0FB"), 20), onClick)

    private fun button(c: Context, label: String, textColor: Int, bg: GradientDrawable, onClick: () -> Unit) =
        TextView(c).apply {
            text = label; textSize = 14f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setTextColor(textColor); background = bg
            setPadding(dp(c, 18), dp(c, 10), dp(c, 18), dp(c, 10))
            setOnClickListener { onClick() }
        }

    /** 可选项的选中 / 未选中样式：选中为品牌色实底白字，未选中为描边。 */
    fun chip(c: Context, tv: TextView, on: Boolean) {
        val brand = ContextCompat.getColor(c, R.color.brand_blue)
        tv.background = rounded(c, if (on) brand else ContextCompat.getColor(c, R.color.bg_page), 14, brand, 1)
        tv.setTextColor(if (on) Color.WHITE else brand)
    }

    /** 空状态：图标 + 标题 + 说明 + 一个主按钮。 */
    fun emptyView(c: Context, iconRes: Int, title: String, sub: String, btnLabel: String, onClick: () -> Unit): LinearLayout =
        LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            addView(ImageView(c).apply {
                setImageResource(iconRes); setColorFilter(ContextCompat.getColor(c, R.color.text_muted))
                layoutParams = LinearLayout.LayoutParams(dp(c, 56), dp(c, 56))
            })
            addView(text(c, title, 16f, R.color.text_primary, true).apply { setPadding(0, dp(c, 12), 0, 0) })
            addView(text(c, sub, 13f, R.color.text_muted).apply { setPadding(0, dp(c, 4), 0, dp(c, 16)) })
            addView(primaryBtn(c, btnLabel, onClick))
        }
}
