package com.evneza.train.api

import com.evneza.train.data.Prefs
import org.json.JSONObject

/** 应用服务端的 AI 文稿接口（润色 / 练习稿生成）。 */
object PracticeApi {
    data class PolishResult(val text: String)

    /**
     * 把 text 交给服务端润色。prompt 为 null 时用设置里的润色 Prompt；空串表示用服务端内置默认。
     * 连不上、服务端报错或返回空文本时为 null。
     */
    fun polish(text: String, prompt: String? = null): PolishResult? = try {
        val body = JSONObject().put("text", text).put("prompt", prompt ?: Prefs.promptPolish)
            .put("brand_context", Prefs.brandContext)
        val auth = if (Prefs.apiKey.isNotBlank()) mapOf("Authorization" to "Bearer ${Prefs.apiKey}") else emptyMap()
        val (code, resp) = Http.json("POST", Prefs.serverUrl.trimEnd('/') + "/api/polish", body, auth)
        val polished = if (code == 200) JSONObject(resp).optString("text").trim() else ""
        if (polished.isNotBlank()) PolishResult(polished) else null
    } catch (e: Exception) {
        null
    }
}
