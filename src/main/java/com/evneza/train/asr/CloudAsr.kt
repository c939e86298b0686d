package com.evneza.train.asr

import android.content.Context
import java.io.File

/**
 * 云端 ASR 抽象。
 */
interface CloudAsr {
    /**
     * 上传音频文件 & 获取带时间戳的分段结果。
     * @param context Android context
     * @param audioFile 本地音频文件
     * @param onProgress 进度回调
     * @param onResult 最终结果（失败时 segments 为 null，error 为错误描述）
     */
    fun transcribe(
        context: Context,
        audioFile: File,
        onProgress: (String) -> Unit,
        onResult: (List<SubtitleItem>?, String?) -> Unit
    )
}
