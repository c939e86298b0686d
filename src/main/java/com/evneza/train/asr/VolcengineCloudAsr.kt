/*
 * Turns an audio file into timed subtitle items through a remote speech service, using a
 * submit-then-query protocol. transcribe starts one worker thread. On it, submit uploads the whole
 * file as base64 JSON and returns a task id, then poll queries that id every few seconds until the
 * service reports success or failure or the time budget runs out. parseText turns the returned
 * text into SubtitleItem objects. Progress and the result are posted back through the main-looper
 * handler, so the callbacks never run on the worker thread.
 */
package com.evneza.train.asr

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evneza.train.data.Prefs
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * 火山引擎录音文件识别。
 * Submit + Query 异步转写，返回带时间戳的字幕。
 */
class VolcengineCloudAsr : CloudAsr {

    /**
     * Handler bound to the main looper, so every posted onProgress and onResult callback runs on
     * the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val tag = "VolcengineCloudAsr"

    /**
     * Runs the network work on a new thread and reports the outcome to onResult once. That call
     * carries either a list and a null error, or null and an error message, including when submit,
     * poll or parsing throws.
     */
    override fun transcribe(
        context: Context,
        audioFile: File,
        onProgress: (String) -> Unit,
        onResult: (List<SubtitleItem>?, String?) -> Unit,
    ) {
        // This early rejection calls onResult directly on the caller's thread, before any thread
        // is started or anything is posted.
        if (!CloudAsrManager.providerReady(context)) {
            onResult(null, "火山 AppID/AccessToken 未配置完整"); return
        }
        Thread {
            try {
                main.post { onProgress("正在提交音频到火山引擎...") }
                val taskId = submit(audioFile)
                // submit returns an empty string on a non-200 status, an unparseable body or a
                // missing id, so all of those end here.
                if (taskId.isBlank()) {
                    main.post { onResult(null, "火山提交任务失败") }; return@Thread
                }
                main.post { onProgress("正在转写（约 10~30 秒）...") }
                val items = poll(taskId)
                if (items == null) {
                    main.post { onResult(null, "火山转写失败或超时") }; return@Thread
                }
                main.post { onResult(items, null) }
            } catch (e: Exception) {
                Log.e(tag, "transcribe failed", e)
                main.post { onResult(null, "火山转写异常: ${e.message}") }
            }
        }.start()
    }

    /**
     * Reads the entire file into memory and base64-encodes it into the JSON body, declaring it raw
     * PCM. It returns the "id" field of a 200 response, or "" when the request fails.
     */
    private fun submit(audioFile: File): String {
        val bytes = audioFile.readBytes()
        val base64 = Base64.getEncoder().encodeToString(bytes)
        val body = JSONObject().apply {
            put("app", JSONObject().apply {
                put("appid", Prefs.volcAppId)
                put("token", Prefs.volcAccessToken)
            })
            put("user", JSONObject().apply { put("uid", "evneza") })
            put("audio", JSONObject().apply {
                put("data", base64)
                put("format", "pcm")
                put("codec", "raw")
            })
            put("request", JSONObject().apply {
                put("model_name", "bigmodel")
                put("enable_itn", true)
                put("enable_punc", true)
                put("result_type", "single")
            })
        }.toString()

        val conn = URL("https://openspeech.bytedance.com/api/v1/auc/submit").openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 60000
            doOutput = true
            // The access token goes both in the JSON body's app section and in this Bearer header.
            setRequestProperty("Authorization", "Bearer ${Prefs.volcAccessToken}")
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.write(body.toByteArray(Charsets.UTF_8))
        val code = conn.responseCode
        // For 4xx or 5xx statuses there is no input stream; the body is read from the error stream.
        val resp = (if (code == 200) conn.inputStream else conn.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        Log.i(tag, "submit resp($code): ${resp.take(300)}")
        if (code != 200) return ""
        val v = try { JSONObject(resp) } catch (_: Exception) { return "" }
        return v.optString("id", "")
    }

    /**
     * Makes at most 60 queries, because waited grows by 3 per loop up to 180, and sleeps before
     * each query, so the first query comes about 3 s after submit. waited counts only the sleeps,
     * so network time on each request lengthens the real total. It returns null on a "failed"
     * status or when the budget is used up.
     */
    private fun poll(taskId: String): List<SubtitleItem>? {
        var waited = 0
        while (waited < 180) {
            Thread.sleep(3000)
            waited += 3
            val conn = (URL("https://openspeech.bytedance.com/api/v1/auc/query?id=$taskId")
                .openConnection() as HttpURLConnection)
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 30000
                setRequestProperty("Authorization", "Bearer ${Prefs.volcAccessToken}")
            }
            val code = conn.responseCode
            val resp = (if (code == 200) conn.inputStream else conn.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            Log.i(tag, "poll(${waited})s resp($code): ${resp.take(200)}")
            // A non-200 status, a body that isn't JSON, or any status other than "success" or
            // "failed" just leads to the next poll.
            if (code == 200) {
                val json = try { JSONObject(resp) } catch (_: Exception) { continue }
                if (json.optString("status") == "success") {
                    val text = json.optString("text", "")
                    return parseText(text)
                }
                if (json.optString("status") == "failed") return null
            }
        }
        return null
    }

    /**
     * Splits the text on whitespace and reads it as repeating groups of a start number, an end
     * number and the words up to the next pair of consecutive numbers.
     */
    private fun parseText(text: String): List<SubtitleItem> {
        val lines = text.trim().split(Regex("\\s+"))
        val items = mutableListOf<SubtitleItem>()
        var i = 0
        // The text is read as groups of start, end and the words up to the next pair of numbers,
        // so a trailing group with no words is dropped.
        while (i + 2 < lines.size) {
            val s = lines[i].toLongOrNull()
            val e = lines[i + 1].toLongOrNull()
            var j = i + 3
            // Starts one token past the first word, so every group keeps at least one word, and
            // advances until lines[j] and lines[j+1] both parse as Long.
            while (j + 1 < lines.size && (lines[j].toLongOrNull() == null || lines[j + 1].toLongOrNull() == null)) j++
            if (j + 1 >= lines.size) j = lines.size
            val t = lines.subList(i + 2, j).joinToString(" ")
            // A group that fails this check is skipped with its words.
            if (s != null && e != null && t.any { it.isLetter() }) {
                // For example, "12 48 hello world" becomes SubtitleItem(120, 480, "hello world").
                items.add(SubtitleItem(s * 10, e * 10, t)) // 时间值 ×10 换算
            }
            i = j
        }
        return items
    }
}
