/*
 * Holds app settings in a private preferences file reached through the global application
 * reference. These cover the server address, API keys, brand context, three prompt overrides, a
 * display name, the speech-recognition provider with two sets of online credentials, and a cached
 * capability probe. Every property is a getter and setter on one key, and each setter commits
 * through its own apply, so related values written one after another are separate asynchronous
 * edits.
 */
package com.evneza.train.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 轻量偏好：服务地址 / Key / 品牌上下文 / 三段 Prompt / ASR 配置。
 * 三段 Prompt 为空=用内置默认。
 */
object Prefs {
    private const val NAME = "evneza_v2"
    /**
     * Uses a different file name from ClaimPrefs, so settings and claim data never share keys and
     * each can be rewritten without touching the other.
     */
    fun sp(c: Context): SharedPreferences = c.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * getString is declared nullable, so the default is repeated after the elvis; both branches
     * return the same address.
     */
    var serverUrl: String
        get() = sp(EvnezaAppRef.app).getString("server_url", "http://10.0.2.2:8000") ?: "http://10.0.2.2:8000"
        set(v) = sp(EvnezaAppRef.app).edit().putString("server_url", v).apply()
    var apiKey: String
        get() = sp(EvnezaAppRef.app).getString("api_key", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("api_key", v).apply()
    // MiniMax 的 API key。
    var minimaxApiKey: String
        get() = sp(EvnezaAppRef.app).getString("minimax_api_key", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("minimax_api_key", v).apply()
    var brandContext: String
        get() = sp(EvnezaAppRef.app).getString("brand_context", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("brand_context", v).apply()

    var promptPolish: String
        get() = sp(EvnezaAppRef.app).getString("prompt_polish", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("prompt_polish", v).apply()
    var promptPlan: String
        get() = sp(EvnezaAppRef.app).getString("prompt_plan", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("prompt_plan", v).apply()
    var promptSpeech: String
        get() = sp(EvnezaAppRef.app).getString("prompt_speech", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("prompt_speech", v).apply()

    /**
     * Unlike most string settings here, the fallback is a non-empty display name, so a blank name
     * appears only if one is saved.
     */
    var userName: String
        get() = sp(EvnezaAppRef.app).getString("user_name", "创作者") ?: "创作者"
        set(v) = sp(EvnezaAppRef.app).edit().putString("user_name", v).apply()

    // ASR：provider 默认 "local"；讯飞在线识别的三项凭证。
    var asrProvider: String
        get() = sp(EvnezaAppRef.app).getString("asr_provider", "local") ?: "local"
        set(v) = sp(EvnezaAppRef.app).edit().putString("asr_provider", v).apply()
    /**
     * The three credentials are separate keys with no combined save, so a partly filled set can be
     * stored.
     */
    var iflytekAppId: String
        get() = sp(EvnezaAppRef.app).getString("iflytek_app_id", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("iflytek_app_id", v).apply()
    var iflytekApiKey: String
        get() = sp(EvnezaAppRef.app).getString("iflytek_api_key", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("iflytek_api_key", v).apply()
    var iflytekApiSecret: String
        get() = sp(EvnezaAppRef.app).getString("iflytek_api_secret", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("iflytek_api_secret", v).apply()

    // 火山引擎在线 ASR 凭证：`volc_app_id` / `volc_access_token`，与讯飞凭证分开存储。
    var volcAppId: String
        get() = sp(EvnezaAppRef.app).getString("volc_app_id", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("volc_app_id", v).apply()
    var volcAccessToken: String
        get() = sp(EvnezaAppRef.app).getString("volc_access_token", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("volc_access_token", v).apply()

    // ASR 能力探测结果缓存（JSON）+ 探测时间戳。
    var asrCapabilityJson: String
        get() = sp(EvnezaAppRef.app).getString("asr_capability_json", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("asr_capability_json", v).apply()
    /**
     * Reads 0 when no probe time has been stored; written by its own setter, separately from the
     * capability JSON.
     */
    var asrCapabilityAt: Long
        get() = sp(EvnezaAppRef.app).getLong("asr_capability_at", 0L)
        set(v) = sp(EvnezaAppRef.app).edit().putLong("asr_capability_at", v).apply()
}
