package com.evneza.train.ui.claim

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.evneza.train.R
import com.evneza.train.data.ClaimPrefs
import com.evneza.train.ui.common.Ui
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 员工扫码工作台：未绑定时输入扫码得到的绑定码（含 origin / tid / eid）绑定；
 * 绑定后显示员工与企业、认领状态与待发布素材（断网时用上次缓存），每条素材可 领取 / 发布 / 分享 / 回填 / 完成。
 */
class ClaimActivity : AppCompatActivity() {

    /** 页面内容根视图，提示条挂在它上面。 */
    lateinit var root: View
    private lateinit var content: LinearLayout

    /** 一条待发布素材。 */
    data class PendingItem(
        val materialId: String,
        val title: String,
        val publishText: String,
        val state: String,
        val publishedUrl: String,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c = this
        content = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(c, 20), Ui.dp(c, 12), Ui.dp(c, 20), Ui.dp(c, 24)) }
        root = ScrollView(c).apply { setBackgroundColor(ContextCompat.getColor(c, R.color.bg_page)); addView(content) }
        setContentView(root)
        render()
    }

    /** 按绑定状态重建页面；已绑定时再拉取状态与待办。 */
    fun render() {
        content.removeAllViews()
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(this@ClaimActivity).apply {
                setImageResource(R.drawable.ic_back); setColorFilter(ContextCompat.getColor(this@ClaimActivity, R.color.text_primary))
                layoutParams = LinearLayout.LayoutParams(Ui.dp(this@ClaimActivity, 36), Ui.dp(this@ClaimActivity, 36)); setOnClickListener { finish() }
            })
            addView(Ui.pageTitle(this@ClaimActivity, "员工扫码工作台"), LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = Ui.dp(this@ClaimActivity, 8) })
        })
        if (ClaimPrefs.bound) renderBound() else renderBindForm()
    }

    private fun renderBindForm() {
        val c = this
        content.addView(Ui.text(c, "扫描老板后台的员工二维码，把得到的绑定码粘贴到下面", 13f, R.color.text_muted).apply { setPadding(0, Ui.dp(c, 16), 0, Ui.dp(c, 8)) })
        val code = EditText(c).apply { hint = "绑定码，如 evneza://bind?origin=…&tid=…&eid=…" }
        content.addView(code)
        content.addView(Ui.primaryBtn(c, "绑定") { bind(code.text.toString().trim()) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(c, 12) })
    }

    private fun bind(code: String) {
        val uri = Uri.parse(code)
        val tid = if (uri.isHierarchical) uri.getQueryParameter("tid").orEmpty() else ""
        val eid = if (uri.isHierarchical) uri.getQueryParameter("eid").orEmpty() else ""
        if (tid.isBlank() || eid.isBlank()) { Ui.snack(root, "绑定码无效，请重新扫码"); return }
        val origin = uri.getQueryParameter("origin").orEmpty()
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { try { bindResponse(origin, tid, eid) } catch (e: Exception) { null } }
            when {
                r == null -> Ui.snack(root, "无法连接服务器，请检查网络")
                !r.optBoolean("ok") -> Ui.snack(root, r.optString("error", "绑定失败"))
                else -> {
                    ClaimPrefs.save(tid, eid, r.optString("token"), r.optString("employee_name"), r.optString("tenant_name"), r.optString("tenant_brand"))
                    Ui.snack(root, "绑定成功"); render()
                }
            }
        }
    }

    private fun renderBound() {
        val c = this
        content.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = ContextCompat.getDrawable(c, R.drawable.bg_card); setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 12))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(c, 14) }
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL
                addView(Ui.text(c, ClaimPrefs.employeeName.ifBlank { ClaimPrefs.eid }, 16f, R.color.text_primary, true))
                addView(Ui.text(c, ClaimPrefs.tenantName + if (ClaimPrefs.tenantBrand.isNotBlank()) " · ${ClaimPrefs.tenantBrand}" else "", 12f, R.color.text_muted))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(Ui.secondaryBtn(c, "解绑") {
                Ui.confirm(c, "解绑", "解除本机与该员工的绑定？", "解绑") {
                    lifecycleScope.launch { try { confirmUnbind() } catch (e: Exception) { Ui.snack(root, "解绑失败：无法连接服务器") } }
                }
            })
        })
        val statusLine = Ui.text(c, "正在加载...", 13f, R.color.text_secondary).apply { setPadding(0, Ui.dp(c, 12), 0, Ui.dp(c, 4)) }
        content.addView(statusLine)
        val list = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        content.addView(list)
        lifecycleScope.launch {
            var offline = false
            val status = try { withContext(Dispatchers.IO) { claimStatus() }.also { if (it.optBoolean("ok")) ClaimPrefs.cachedStatusJson = it.toString() } }
                         catch (e: Exception) { offline = true; cached(ClaimPrefs.cachedStatusJson) }
            val pending = try { withContext(Dispatchers.IO) { loadPending() }.also { if (it.optBoolean("ok")) ClaimPrefs.cachedPendingJson = it.toString() } }
                          catch (e: Exception) { offline = true; cached(ClaimPrefs.cachedPendingJson) }
            if (!offline && !status.optBoolean("ok")) { statusLine.text = status.optString("error", "加载失败"); return@launch }
            statusLine.text = (if (offline) "离线，显示上次缓存 · " else "") +
                "待领取 ${status.optInt("pending")} · 已领取 ${status.optInt("claimed")} · 已完成 ${status.optInt("completed")}"
            val items = pending.optJSONArray("items")
            if (items == null || items.length() == 0) { list.addView(Ui.text(c, "暂时没有待发布的素材", 13f, R.color.text_muted)); return@launch }
            for (i in 0 until items.length()) list.addView(itemCard(items.getJSONObject(i).let {
                PendingItem(it.optString("material_id"), it.optString("title"), it.optString("publish_text"), it.optString("state"), it.optString("published_url"))
            }))
        }
    }

    private fun cached(json: String): JSONObject = if (json.isBlank()) JSONObject() else JSONObject(json)

    private fun itemCard(item: PendingItem): LinearLayout {
        val c = this
        val stateText = when (item.state) { "claimed" -> "已领取"; "completed" -> "已完成"; else -> "待领取" }
        return LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; background = ContextCompat.getDrawable(c, R.drawable.bg_card)
            setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 10))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(c, 10) }
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(Ui.text(c, item.title, 15f, R.color.text_primary, true), LinearLayout.LayoutParams(0, -2, 1f))
                addView(Ui.text(c, stateText, 12f, if (item.state == "completed") R.color.train_green else R.color.brand_blue, true))
            })
            addView(Ui.text(c, item.publishText, 12f, R.color.text_secondary).apply { maxLines = 3; setPadding(0, Ui.dp(c, 4), 0, 0) })
            if (item.publishedUrl.isNotBlank()) addView(Ui.text(c, "已回填：${item.publishedUrl}", 12f, R.color.text_muted))
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END; setPadding(0, Ui.dp(c, 8), 0, 0)
                addView(action("领取") { withVideoFile(item) { Ui.snack(root, "已领取，视频已下载"); render() } })
                addView(action("发布") { withVideoFile(item, PublishFileCallback(this@ClaimActivity, item)) })
                addView(action("分享") { withVideoFile(item, ShareFileCallback(this@ClaimActivity)) })
                addView(action("回填") { withVideoFile(item, BackfillFileCallback(this@ClaimActivity, item)) })
                addView(action("完成") {
                    lifecycleScope.launch {
                        val ok = withContext(Dispatchers.IO) { completeItem(item) }
                        Ui.snack(root, if (ok) "已标记完成" else "操作失败，请重试"); if (ok) render()
                    }
                })
            })
        }
    }

    private fun action(label: String, onClick: () -> Unit): TextView = Ui.text(this, label, 13f, R.color.brand_blue, true).apply {
        setPadding(Ui.dp(this@ClaimActivity, 10), Ui.dp(this@ClaimActivity, 6), Ui.dp(this@ClaimActivity, 10), Ui.dp(this@ClaimActivity, 6))
        setOnClickListener { onClick() }
    }

    /** 先领取（服务端记下认领并给出视频地址），再下载视频，拿到文件后交给 then。 */
    private fun withVideoFile(item: PendingItem, then: (File) -> Unit) {
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { try { claimItem(item) } catch (e: Exception) { null } }
            if (r == null || !r.optBoolean("ok")) { Ui.snack(root, r?.optString("error", "领取失败") ?: "无法连接服务器"); return@launch }
            val dest = File(cacheDir, "claim_${item.materialId}.mp4")
            val ok = withContext(Dispatchers.IO) { downloadItemFile(r.optString("video_url"), dest) }
            if (ok) then(dest) else Ui.snack(root, "视频下载失败，请重试")
        }
    }

    fun showBackfillDialog(item: PendingItem) {
        val input = EditText(this).apply { hint = "粘贴已发布的抖音链接"; setText(item.publishedUrl) }
        AlertDialog.Builder(this).setTitle("回填发布链接").setView(input)
            .setPositiveButton("回填") { _, _ ->
                val url = input.text.toString().trim()
                if (url.isBlank()) Ui.snack(root, "请先粘贴链接") else lifecycleScope.launch { backfillAndNotify(item, url) }
            }
            .setNegativeButton("取消", null).show()
    }

    fun copyPublishText(item: PendingItem) {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("publish", item.publishText))
        Ui.snack(root, "发布文案已复制，粘贴到标题即可")
    }

    /** 通过 FileProvider 分享视频；pkg 指定目标应用，未安装时退回系统分享面板。 */
    fun shareVideo(f: File, pkg: String?, title: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "video/mp4"
            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@ClaimActivity, "$packageName.fileprovider", f))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            if (pkg != null) startActivity(Intent(send).setPackage(pkg)) else startActivity(Intent.createChooser(send, title))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent.createChooser(send, title))
        }
    }
}
