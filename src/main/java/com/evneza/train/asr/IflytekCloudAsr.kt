/*
 * Transcribes an audio file with the iflytek file-transcription HTTP service and hands the
 * timestamped segments back to the caller. transcribe checks credentials, then runs submit and
 * poll in order on a new background thread. submit uploads the raw file and returns a task id, and
 * poll re-signs a request every few seconds until the task reports done, then calls parseSegments.
 * All progress and result callbacks are posted to the main thread, so the UI can touch views
 * inside them.
 */
package com.evneza.train.asr

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evneza.train.data.Prefs
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64

/**
 * 讯飞语音转写（长音频文件转写）HTTP API.
 *
 * 两步流程：
 *   1. 提交任务（POST audio file） → 返回 taskId
 *   2. 轮询结果（GET taskId） → 返回带时间戳的分段文本
 *
 * 认证方式: X-CheckSum = MD5(apiSecret + curTime + Base64(param))
 *   其中 curTime = 秒级时间戳
 */
class IflytekCloudAsr : CloudAsr {

    private val tag = "IflytekCloudAsr"
    private val main = Handler(Looper.getMainLooper())

    override fun transcribe(
        context: Context,
        audioFile: File,
        onProgress: (String) -> Unit,
        onResult: (List<SubtitleItem>?, String?) -> Unit
    ) {
        // A failure here calls onResult directly on the caller's thread, while every later outcome
        // is posted through main.
        if (!CloudAsrManager.providerReady(context)) {
            onResult(null, "讯飞 AppID/APIKey/APISecret 未配置完整")
            return
        }

        // The network calls block, so they run on a fresh thread each time. They must stay off the
        // main thread, where Android rejects network I/O.
        Thread {
            try {
                main.post { onProgress("正在上传音频到讯飞...") }
                val orderId = submit(audioFile)
                // An empty id stands for every submit failure: a non-200 status, a body code other
                // than "0", or a missing taskId.
                if (orderId.isBlank()) {
                    main.post { onResult(null, "讯飞提交任务失败") }
                    return@Thread
                }
                main.post { onProgress("正在转写（约 10~30 秒）...") }
                val segments = poll(orderId)
                if (segments == null) {
                    main.post { onResult(null, "讯飞转写失败或超时") }
                    return@Thread
                }
                main.post { onResult(segments, null) }
            } catch (e: Exception) {
                Log.e(tag, "transcribe failed", e)
                main.post { onResult(null, "讯飞转写异常: ${e.message}") }
            }
        }.start()
    }

    private fun md5(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        val b = md.digest(s.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 16-byte digest yields a 32-character
        // string.
        return b.joinToString("") { "%02x".format(it) }
    }

    private fun b64(s: String): String =
        Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))

    /**
     * 提交转写任务，上传音频文件。
     * 讯飞长语音转写 HTTP API：
     *   - Endpoint: https://api.xfyun.cn/v1/service/v1/audio/transcription
     *   - Method: POST (raw binary body)
     *   - Auth: X-Appid + X-CurTime + X-Param + X-CheckSum (MD5)
     */
    private fun submit(audioFile: File): String {
        val param = """{"task":"trans","type":"file","language":"zh_cn","accent":"mandarin","time_type":"ms"}"""
        val encodedParam = b64(param)
        // The value is in whole seconds, e.g. 12345678 ms becomes "12345". Because the checksum
        // includes it, every request is signed again.
        val ts = (System.currentTimeMillis() / 1000).toString()

        // X-CheckSum = MD5(apiSecret + curTime + Base64(param))
        val toSign = Prefs.iflytekApiSecret + ts + encodedParam
        val checkSum = md5(toSign)

        val url = URL("https://api.xfyun.cn/v1/service/v1/audio/transcription")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 60000
            doOutput = true
            setRequestProperty("X-Appid", Prefs.iflytekAppId)
            setRequestProperty("X-CurTime", ts)
            setRequestProperty("X-Param", encodedParam)
            setRequestProperty("X-CheckSum", checkSum)
            setRequestProperty("Content-Type", "application/octet-stream")
        }

        // The file is streamed as the raw body. Reading responseCode afterwards is what completes
        // the request.
        FileInputStream(audioFile).use { fis -> fis.copyTo(conn.outputStream) }
        val code = conn.responseCode
        // A status other than 200 has no input stream; its body is read from the error stream.
        val body = (if (code == 200) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        Log.i(tag, "submit resp($code): ${body.take(300)}")

        if (code != 200) return ""
        val obj = JSONObject(body)
        val status = obj.optString("code")
        if (status != "0") return ""

        // Only the first element of the data array is used for the task id.
        val data = obj.optJSONArray("data")?.optJSONObject(0)
        return data?.optString("taskId") ?: ""
    }

    private fun poll(orderId: String): List<SubtitleItem>? {
        // Each round sleeps 3 s and adds 3 to waited, so the loop runs at most 60 rounds. Time
        // spent on the requests themselves is not counted.
        val pollInterval = 3000L
        var waited = 0

        // 最多轮询约 180 秒
        while (waited < 180) {
            Thread.sleep(pollInterval)
            waited += (pollInterval / 1000).toInt()

            val param = """{"task":"trans","taskId":"$orderId"}"""
            val encodedParam = b64(param)
            val ts = (System.currentTimeMillis() / 1000).toString()
            val checkSum = md5(Prefs.iflytekApiSecret + ts + encodedParam)

            val url = URL("https://api.xfyun.cn/v1/service/v1/audio/transcription/result?taskId=$orderId")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 30000
                setRequestProperty("X-Appid", Prefs.iflytekAppId)
                setRequestProperty("X-CurTime", ts)
                setRequestProperty("X-Param", encodedParam)
                setRequestProperty("X-CheckSum", checkSum)
            }

            val code = conn.responseCode
            val body = (if (code == 200) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            Log.i(tag, "poll($waited)s resp($code): ${body.take(200)}")

            // A non-200 status, unparsable JSON, missing data or an unfinished status all go back
            // to sleep and retry until the time limit, so poll returns null only on timeout.
            if (code != 200) continue

            val obj = try { JSONObject(body) } catch (_: Exception) { continue }
            val data = obj.optJSONArray("data") ?: continue
            val result = data.optJSONObject(0) ?: continue

            // status 为 2 表示转写完成
            val taskStatus = result.optInt("status", 0)
            if (taskStatus != 2) continue

            // 分段结果在 result.data.text 字段中: 每段 {bg, ed, onebest}
            val textJson = result.optJSONObject("data")?.optString("text") ?: ""
            // A null from parseSegments is passed straight through, and transcribe then reports it
            // the same way as a timeout.
            return parseSegments(textJson)
        }
        return null
    }

    /**
     * 讯飞的结果是嵌套文本，需要解析成时间戳分段。
     * 格式: [{"bg":0,"ed":1200,"onebest":"你好"},...]
     */
    private fun parseSegments(textJson: String): List<SubtitleItem>? {
        // A finished task with no text counts as success with zero segments, not as a failure.
        if (textJson.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(textJson)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                // bg and ed are taken as the millisecond times requested by time_type "ms" in
                // submit. A missing field becomes 0 or an empty string.
                SubtitleItem(
                    obj.optLong("bg", 0),
                    obj.optLong("ed", 0),
                    obj.optString("onebest", "")
                )
            }
        } catch (e: Exception) {
            Log.e(tag, "parse segments failed: ${e.message}")
            // If one element is not an object, the whole list is dropped instead of being returned
            // partly.
            null
        }
    }
}
