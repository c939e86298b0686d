package com.evneza.train.api

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** 应用服务端的 JSON 请求：返回 (HTTP 状态码, 响应正文)。连不上时抛 IOException，由调用方处理。 */
internal object Http {
    fun json(method: String, url: String, body: JSONObject? = null, headers: Map<String, String> = emptyMap()): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 10000; readTimeout = 30000
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        try {
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // 4xx/5xx 的正文在 errorStream 里，服务端把错误原因写在那里。
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            return code to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
        } finally {
            conn.disconnect()
        }
    }
}
