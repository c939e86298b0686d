package com.evneza.train.api

import com.evneza.train.data.ClaimPrefs
import com.evneza.train.data.EvnezaAppRef
import com.evneza.train.data.Prefs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 员工认领接口：JSON over HTTP，发往绑定时扫码得到的服务器（origin；为空时用设置里的服务器地址），
 * 绑定后每个请求都带上 ClaimPrefs 的 token 与 tid。
 * 服务端的回答原样返回（ok=false 时 error 为原因）；连不上服务器时抛 IOException。
 */
object ClaimApi {
    private const val KEY_ORIGIN = "origin"

    private fun base(): String =
        (ClaimPrefs.sp(EvnezaAppRef.app).getString(KEY_ORIGIN, "").orEmpty().ifBlank { Prefs.serverUrl }).trimEnd('/')

    private fun auth() = mapOf("Authorization" to "Bearer ${ClaimPrefs.token}", "X-Tid" to ClaimPrefs.tid)

    private fun call(method: String, url: String, body: JSONObject? = null): JSONObject {
        val (code, text) = Http.json(method, url, body, auth())
        return try { JSONObject(text) } catch (e: Exception) { JSONObject().put("ok", false).put("error", "服务器返回异常（HTTP $code）") }
    }

    /** 扫码绑定；成功时记下这台服务器，之后的请求都发往它。 */
    fun bind(origin: String, tid: String, eid: String, deviceId: String, deviceName: String): JSONObject {
        val server = origin.ifBlank { Prefs.serverUrl }.trimEnd('/')
        val body = JSONObject().put("tid", tid).put("eid", eid).put("device_id", deviceId).put("device_name", deviceName)
        val r = call("POST", "$server/api/claim/bind", body)
        if (r.optBoolean("ok")) ClaimPrefs.sp(EvnezaAppRef.app).edit().putString(KEY_ORIGIN, server).apply()
        return r
    }

    fun status(): JSONObject = call("GET", base() + "/api/claim/status")
    fun pending(): JSONObject = call("GET", base() + "/api/claim/pending")
    fun claim(materialId: String): JSONObject = call("POST", base() + "/api/claim/claim", JSONObject().put("material_id", materialId))

    fun complete(materialId: String): Boolean = try {
        call("POST", base() + "/api/claim/complete", JSONObject().put("material_id", materialId)).optBoolean("ok")
    } catch (e: Exception) { false }

    fun backfill(materialId: String, url: String, platform: String): Boolean = try {
        call("POST", base() + "/api/claim/backfill", JSONObject().put("material_id", materialId).put("url", url).put("platform", platform)).optBoolean("ok")
    } catch (e: Exception) { false }

    fun unbind() { call("POST", base() + "/api/claim/unbind") }

    /** 下载素材视频到 dest；url 可为服务器上的相对路径。成功且非空才算成功。 */
    fun downloadToFile(url: String, dest: File): Boolean = try {
        val full = if (url.startsWith("http")) url else base() + "/" + url.trimStart('/')
        val conn = (URL(full).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 60000; auth().forEach { (k, v) -> setRequestProperty(k, v) }
        }
        try {
            if (conn.responseCode != 200) false
            else { conn.inputStream.use { input -> dest.outputStream().use { input.copyTo(it) } }; dest.length() > 0 }
        } finally { conn.disconnect() }
    } catch (e: Exception) { false }
}
