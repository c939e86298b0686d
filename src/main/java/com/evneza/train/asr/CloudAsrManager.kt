/*
 * Picks a cloud speech-recognition backend from the value stored in Prefs.asrProvider and routes
 * each call to it. Because the setting is read again on every call, a change in settings applies
 * to the next call without any reset.
 */
package com.evneza.train.asr

import android.content.Context
import com.evneza.train.data.Prefs
import java.io.File

/**
 * 云端 ASR 管理器 — 根据 Prefs 选择 Provider，统一调用。
 */
object CloudAsrManager {

    /**
     * These strings are compared with Prefs.asrProvider. Any other stored value, including
     * PROVIDER_LOCAL, falls into the else branches below.
     */
    const val PROVIDER_IFLYTEK = "iflytek"
    const val PROVIDER_VOLC = "volcengine"
    const val PROVIDER_LOCAL = "local"

    fun provider(): String = Prefs.asrProvider

    fun providerName(): String = when (Prefs.asrProvider) {
        PROVIDER_IFLYTEK -> "讯飞"
        PROVIDER_VOLC -> "火山引擎"
        else -> "本地模型"
    }

    /**
     * Only checks that the stored credentials are non-blank, not that they are valid. For the
     * local provider or any unknown value it returns false.
     */
    fun providerReady(context: Context): Boolean {
        return when (Prefs.asrProvider) {
            PROVIDER_IFLYTEK ->
                Prefs.iflytekAppId.isNotBlank() &&
                Prefs.iflytekApiKey.isNotBlank() &&
                Prefs.iflytekApiSecret.isNotBlank()
            PROVIDER_VOLC ->
                Prefs.volcAppId.isNotBlank() &&
                Prefs.volcAccessToken.isNotBlank()
            else -> false
        }
    }

    fun transcribe(
        context: Context,
        audioFile: File,
        onProgress: (String) -> Unit,
        onResult: (List<SubtitleItem>?, String?) -> Unit
    ) {
        when (Prefs.asrProvider) {
            PROVIDER_IFLYTEK -> IflytekCloudAsr().transcribe(context, audioFile, onProgress, onResult)
            PROVIDER_VOLC -> VolcengineCloudAsr().transcribe(context, audioFile, onProgress, onResult)
            else -> onResult(null, "未配置云端 ASR，请到「设置 → 语音识别」配置讯飞或火山 Key")
        }
    }
}
