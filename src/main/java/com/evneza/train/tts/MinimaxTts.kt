/*
 * Turns text into speech through the MiniMax t2a_v2 HTTP endpoint and plays the result. synthesize
 * checks the stored API key on the caller's thread, then runSynthesis does the POST on a new
 * background thread, decodes the hex audio into an mp3 in the cache directory and returns a
 * TtsResult. Every onResult call is posted to the main looper through mainHandler, so callbacks
 * may touch the UI. playAudio takes the file from a successful result and plays it with a
 * MediaPlayer.
 */
package com.evneza.train.tts

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.evneza.train.data.Prefs
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object MinimaxTts {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * In the shown paths, success sets only audioFile and failure sets only error; audioUrl is
     * always null.
     */
    data class TtsResult(
        val audioFile: File?,
        val audioUrl: String?,
        val error: String?
    )

    /**
     * 语音合成 — 异步回调
     * @param text 要合成的文字
     * @param voiceId 音色ID
     * @param speed 语速
     */
    fun synthesize(
        context: Context,
        text: String,
        voiceId: String = "male-qn-qingse",
        speed: Float = 1.0f,
        onResult: (TtsResult) -> Unit
    ) {
        val apiKey = Prefs.minimaxApiKey
        // A blank key reports an error without any network call; it is posted rather than called
        // directly, so onResult still runs later on the main thread.
        if (apiKey.isBlank()) {
            mainHandler.post {
                onResult(TtsResult(null, null, "请先在设置中配置 MiniMax API Key"))
            }
            return
        }

        // Network I/O must stay off the main thread, so each call starts its own thread.
        Thread {
            runSynthesis(apiKey, context, text, voiceId, speed, onResult)
        }.start()
    }

    private fun runSynthesis(
        apiKey: String,
        context: Context,
        text: String,
        voiceId: String,
        speed: Float,
        onResult: (TtsResult) -> Unit
    ) {
            try {
                val url = URL("https://api.minimax.chat/v1/t2a_v2")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $apiKey")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                // Milliseconds: 15 s to connect, 30 s for each read.
                conn.connectTimeout = 15000
                conn.readTimeout = 30000

                val json = JSONObject().apply {
                    put("model", "speech-01-turbo")
                    put("text", text)
                    put("stream", false)
                    put("voice_setting", JSONObject().apply {
                        put("voice_id", voiceId)
                        put("speed", speed)
                        put("vol", 1.0)
                        put("pitch", 0)
                    })
                    put("audio_setting", JSONObject().apply {
                        put("sample_rate", 32000)
                        put("bitrate", 128000)
                        put("format", "mp3")
                    })
                }

                // use closes the stream, which finishes sending the body before responseCode is
                // read.
                conn.outputStream.use { os ->
                    os.write(json.toString().toByteArray(Charsets.UTF_8))
                }

                // Any status other than 200 becomes an "HTTP <code>" error, for example "HTTP
                // 401".
                val code = conn.responseCode
                if (code == 200) {
                    val resp = conn.inputStream.bufferedReader().readText()
                    conn.disconnect()
                    val obj = JSONObject(resp)
                    val audioObj = obj.optJSONObject("data")?.optJSONObject("audio")
                    // The null fallback makes a missing hex field take the else branch.
                    val audioHex = audioObj?.optString("hex", null)
                    // Each pair of hex characters becomes one byte: "1f" gives (1 shl 4) + 15 =
                    // 31.
                    if (audioHex != null) {
                        // 十六进制字符串转字节
                        val bytes = ByteArray(audioHex.length / 2) {
                            ((Character.digit(audioHex[it * 2], 16) shl 4) + Character.digit(audioHex[it * 2 + 1], 16)).toByte()
                        }
                        val dir = File(context.cacheDir, "evneza_tts")
                        dir.mkdirs()
                        val file = File(dir, "tts_${System.currentTimeMillis()}.mp3")
                        FileOutputStream(file).use { it.write(bytes) }
                        mainHandler.post { onResult(TtsResult(file, null, null)) }
                    } else {
                        mainHandler.post { onResult(TtsResult(null, null, "未返回音频")) }
                    }
                } else {
                    conn.disconnect()
                    mainHandler.post { onResult(TtsResult(null, null, "HTTP $code")) }
                }
            } catch (e: Exception) {
                // Any exception, including malformed JSON or file I/O failure, reports e.message,
                // which can be null.
                mainHandler.post { onResult(TtsResult(null, null, e.message)) }
            }
    }

    /** 播放合成的音频文件 */
    fun playAudio(file: File, onComplete: (() -> Unit)? = null) {
        val mp = MediaPlayer()
        try {
            mp.apply {
                setDataSource(file.absolutePath)
                // The player releases itself on completion or error; returning true marks the
                // error handled, so the completion listener does not also fire.
                setOnCompletionListener { it.release(); onComplete?.invoke() }
                setOnErrorListener { p, _, _ -> p.release(); onComplete?.invoke(); true }
                // prepare is synchronous and blocks the calling thread while the file loads.
                prepare()
                start()
            }
        } catch (e: Exception) {
            // On setup failure, the player is released and onComplete still runs, so callers get a
            // single completion signal on every path.
            mp.release()
            onComplete?.invoke()
        }
    }
}
