/*
 * Wraps Vosk offline speech recognition for Android, with optional recording of the microphone
 * audio to a WAV file. prepare() runs on a single-thread executor: it copies the model out of a
 * zipped asset into internal storage when needed, then builds the Model and Recognizer and posts
 * progress and readiness to the main thread. start() opens the AudioRecord on the caller's thread
 * and submits a read loop to the same executor. The loop feeds chunks to the recognizer, posts
 * partial text and appends raw PCM to the WAV file when one is open. stop() and release() clear
 * isRunning and wait on the loop's Future before using lastPartial and the WAV length. They then
 * report lastPartial as the final result, patch the WAV header and free the recorder; release()
 * also closes the recognizer and model and shuts the executor down.
 */
package com.evneza.train.asr

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.evneza.train.CrashLog
import com.evneza.train.model.ModelManager
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * Vosk 离线语音识别封装。
 *
 * 使用流程：
 * 1. prepare()：模型未解压时，把 assets/models/vosk/vosk-model-small-cn-0.22.zip 解压到
 *    内部存储 filesDir/vosk-model-small-cn-0.22/，然后加载识别引擎
 * 2. start()：启动录音线程 -> 送入 Recognizer -> 回调部分结果
 * 3. stop()：停止录音，把最后的部分结果作为最终结果回调
 * 4. release()：释放模型与录音资源
 *
 * 若模型已解压过则跳过解压。
 */
class VoskAsr(
    private val context: Context,
    private val onResult: (text: String, isFinal: Boolean) -> Unit,
    private val onError: (message: String) -> Unit,
    internal val onProgress: ((percent: String) -> Unit)? = null,  // 模型解压/加载进度
    private val onReady: (() -> Unit)? = null,  // 引擎就绪（可以开始训练）
    private val recordTo: File? = null  // 非空=边录边存 16kHz mono WAV
) {
    companion object {
        private const val TAG = ""

        /**
         * Used for AudioRecord, the Recognizer and the WAV header, where the byte rate is 16000 ×
         * 2 = 32000 for 16-bit mono.
         */
        private const val SAMPLE_RATE = 16000
        private const val ASSET_ZIP = "models/vosk/vosk-model-small-cn-0.22.zip"
        private const val MODEL_DIR_NAME = "vosk-model-small-cn-0.22"
    }

    private var model: Model? = null
    /**
     * Null until prepare() succeeds and again after release(); start() and the read loop both
     * treat null as "not ready".
     */
    private var recognizer: Recognizer? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Volatile because start/stop/release write it on the caller's thread while the loop reads it
     * on the executor thread.
     */
    @Volatile private var isRunning = false
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so prepare's loading work and the recording loop never run at the same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /** 录音循环；stop()/release() 等它退出后再落定结果、关闭 WAV 与释放识别器 */
    private var loop: Future<*>? = null

    private var wavOut: RandomAccessFile? = null
    /**
     * Counts PCM bytes written since openWav(); closeWav() writes it into the header.
     */
    private var wavDataLen = 0L

    /** 从 Vosk 返回的 JSON 中提取文字，自动去空格 */
    private fun parseText(json: String, key: String = "text"): String {
        // Returns the trimmed value of key, or empty if the key is absent; unparseable input falls
        // back to the raw string trimmed. Example: {"partial":" 你好 "} gives "你好".
        return try {
            JSONObject(json).optString(key, "").trim()
        } catch (e: Exception) {
            Log.w(TAG, "parseText failed: ${e.message}")
            json.trim()
        }
    }

    /** 模型解压到的内部存储目录 */
    private fun getModelDir(): File = File(context.filesDir, MODEL_DIR_NAME)

    /** 模型是否已解压好 */
    private fun isModelReady(): Boolean {
        // A directory holding both of these files is treated as fully extracted, and extraction is
        // skipped.
        val am = File(getModelDir(), "am/final.mdl")
        val conf = File(getModelDir(), "conf/mfcc.conf")
        return am.exists() && conf.exists()
    }

    /**
     * 准备识别引擎：模型已就绪则跳过解压，否则解压 zip，然后加载引擎。
     * 在后台线程执行，结果通过回调回传到主线程。
     */
    fun prepare() {
        executor.execute {
            try {
                // 选定模型若非 Vosk 引擎，实时识别仍使用 Vosk small-cn，这里打日志提示
                val sel = ModelManager.selectedModel(context)
                // The selected model only affects this log line; loading below always uses the
                // small-cn directory.
                if (sel.engine != "vosk") {
                    Log.i(TAG, "${sel.name}${sel.engine} 引擎，实时识别自动回退轻量模型")
                }
                if (!isModelReady()) {
                    mainHandler.post { onProgress?.invoke("正在解压模型(43MB)...") }
                    val ok = extractModel { pct ->
                        mainHandler.post { onProgress?.invoke("$pct%") }
                    }
                    // On failure the method returns before creating the Model, so recognizer stays
                    // null and start() reports not ready.
                    if (!ok) {
                        mainHandler.post { onError("") }
                        return@execute
                    }
                }

                mainHandler.post { onProgress?.invoke("正在加载识别引擎...") }
                // 使用内部存储的模型文件创建 Model
                model = Model(getModelDir().absolutePath)
                recognizer = Recognizer(model, SAMPLE_RATE.toFloat())
                recognizer?.setWords(true)
                recognizer?.setPartialWords(true)
                Log.i(TAG, "Vosk 引擎加载成功")
                CrashLog.log("")
                // Readiness is also sent through onResult as non-final text, so the result display
                // shows it.
                mainHandler.post { onResult("[引擎就绪] 可以开始训练", false) }
                // 引擎加载完成后通知 UI 启用按钮
                mainHandler.post { onReady?.invoke() }
            } catch (e: Exception) {
                Log.e(TAG, "", e)
                CrashLog.e(TAG, "", e)
                mainHandler.post { onError("${e.message}") }
            }
        }
    }

    /** 解压模型 zip，返回是否成功 */
    private fun extractModel(
        onProgress: ((Int) -> Unit)? = null
    ): Boolean {
        return try {
            if (!getModelDir().exists()) getModelDir().mkdirs()

            // 先估算总条目数（粗略遍历一次）
            var totalEntries = 0
            // This first pass only counts entries. A ZipInputStream cannot rewind, so the asset is
            // opened a second time below for extraction.
            context.assets.open(ASSET_ZIP).use { input ->
                ZipInputStream(input).use { zis ->
                    while (zis.nextEntry != null) { totalEntries++; zis.closeEntry() }
                }

                // 重置流，重新遍历并解压
            }
            context.assets.open(ASSET_ZIP).use { input ->
                ZipInputStream(input).use { zis ->
                    var entry = zis.nextEntry
                    var done = 0
                    while (entry != null) {
                        val name = entry.name
                        // 去掉 zip 内顶层目录前缀 "vosk-model-small-cn-0.22/"
                        val relative = name.removePrefix("$MODEL_DIR_NAME/")
                        if (relative.isNotEmpty()) {
                            val outFile = File(getModelDir(), relative)
                            if (entry.isDirectory) {
                                outFile.mkdirs()
                            } else {
                                outFile.parentFile?.mkdirs()
                                FileOutputStream(outFile).use { out ->
                                    zis.copyTo(out)
                                }
                            }
                        }
                        // Progress counts entries, not bytes, and includes skipped ones, so 5 of
                        // 20 entries reports 25 and the last entry reports 100.
                        done++
                        onProgress?.invoke(done * 100 / totalEntries)
                        zis.closeEntry()
                        entry = zis.nextEntry
                    }
                }
            }
            Log.i(TAG, "Vosk 模型解压完成 -> ${getModelDir().absolutePath}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "", e)
            false
        }
    }

    /**
     * 启动录音与识别。需要 RECORD_AUDIO 权限。
     */
    fun start() {
        // Reading the field once gives one consistent value for the readiness check.
        val rec = recognizer
        if (rec == null) {
            onError("语音识别未就绪")
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            onError("需要麦克风权限")
            return
        }

        // A repeated start() while running is a no-op. The flag is set before the recorder is
        // built so the loop sees true from its first check.
        if (isRunning) return
        isRunning = true

        // 缓冲区取最小缓冲的两倍，且不少于 16000 字节
        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Example: a minimum of 3000 bytes gives 6000, which is raised to 16000, i.e. half a
        // second of 16 kHz 16-bit mono.
        val bufferSize = (minBuffer * 2).coerceAtLeast(16000)

        try {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
            )
            audioRecord!!.startRecording()
            // If openWav fails, wavOut stays null and recording continues without a file.
            recordTo?.let { openWav(it) }  // 边录边存

            // Reused for every read; 4096 bytes is 2048 samples, about 128 ms of audio.
            val buffer = ByteArray(4096)
            var loopCount = 0
            var totalBytes = 0L
            val ar = audioRecord!!
            Log.i(TAG, "${ar.state} recordingState=${ar.recordingState}")

            // The Future is kept so stop() and release() can block until this loop has exited.
            loop = executor.submit {
                try {
                    while (isRunning) {
                        Thread.sleep(30)
                        // Only a positive count is processed; zero or negative returns are skipped
                        // and the loop keeps running.
                        val n = ar.read(buffer, 0, buffer.size)
                        if (n > 0) {
                            // 录音原样写入 WAV
                            try { wavOut?.let { it.write(buffer, 0, n); wavDataLen += n } } catch (e: Exception) {}
                            totalBytes += n
                            loopCount++
                            if (loopCount % 50 == 1) Log.i(TAG, "$loopCount${totalBytes / 1024}")
                            // 识别器已释放则结束录音循环
                            val r = recognizer ?: break
                            r.acceptWaveForm(buffer, n)
                            // 部分结果 -> 实时显示
                            val partial = parseText(r.partialResult, "partial")
                            if (partial.isNotBlank()) {
                                Log.i(TAG, partial)
                                mainHandler.post { onResult(partial, false) }
                                // Kept so that stop() or release() can report it as the final
                                // text.
                                lastPartial = partial
                            }
                        }
                    }
                    // 停止录音
                    Log.i(TAG, "$loopCount${totalBytes / 1024}")
                } catch (e: Exception) {
                    Log.e(TAG, "${e.message}", e)
                    mainHandler.post { onError("${e.message}") }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "录音启动失败", e)
            // 启动失败：复位运行标志并释放录音器，之后仍可再次 start()
            isRunning = false
            try { audioRecord?.release() } catch (_: Exception) {}
            audioRecord = null
            onError("录音启动失败：${e.message}")
        }
    }

    fun stop() {
        isRunning = false
        // Waiting here ensures the loop no longer touches lastPartial, wavOut or the recorder;
        // exceptions, including a null loop, are ignored.
        try { loop?.get() } catch (e: Exception) {}
        try {
            // 把最后的部分结果作为最终结果回调
            val rec = recognizer
            // The final text is the last partial result, not the recognizer's own final result,
            // and it is sent only when non-blank.
            if (rec != null && lastPartial.isNotBlank()) {
                val finalText = lastPartial.trim()
                mainHandler.post { onResult(finalText, true) }
                lastPartial = ""
            }
            closeWav()  // 落定 WAV 头（RIFF/data chunk 长度）
            audioRecord?.let { ar ->
                try { ar.stop() } catch (e: Exception) {}
                try { ar.release() } catch (e: Exception) {}
            }
            audioRecord = null
        } catch (e: Exception) {
            Log.e(TAG, "", e)
        }
    }

    // ---------------- WAV 写入（小端，免 MediaCodec，边录边存） ----------------

    private fun writeLeInt(raf: RandomAccessFile, v: Int) {
        // Writes the low byte first, e.g. 0x12345678 becomes 78 56 34 12.
        raf.write(v and 0xFF); raf.write(v shr 8 and 0xFF)
        raf.write(v shr 16 and 0xFF); raf.write(v shr 24 and 0xFF)
    }
    private fun writeLeShort(raf: RandomAccessFile, v: Int) {
        raf.write(v and 0xFF); raf.write(v shr 8 and 0xFF)
    }
    private fun openWav(file: File) {
        try {
            // setLength(0) truncates any earlier recording in the same file.
            val raf = RandomAccessFile(file, "rw"); raf.setLength(0)
            // The RIFF size is written as 0 and patched by closeWav().
            raf.write("RIFF".toByteArray()); writeLeInt(raf, 0); raf.write("WAVE".toByteArray())
            raf.write("fmt ".toByteArray()); writeLeInt(raf, 16); writeLeShort(raf, 1); writeLeShort(raf, 1)
            // Byte rate 32000, block align 2 and 16 bits per sample describe 16 kHz mono PCM.
            writeLeInt(raf, SAMPLE_RATE); writeLeInt(raf, SAMPLE_RATE * 2); writeLeShort(raf, 2); writeLeShort(raf, 16)
            // The data size placeholder sits at offset 40, and the header ends at 44 bytes.
            raf.write("data".toByteArray()); writeLeInt(raf, 0)
            wavOut = raf; wavDataLen = 0
        } catch (e: Exception) { Log.e(TAG, "", e); wavOut = null }
    }
    private fun closeWav() {
        wavOut?.let { raf ->
            try { raf.seek(4); writeLeInt(raf, (36 + wavDataLen).toInt()); raf.seek(40); writeLeInt(raf, wavDataLen.toInt()) } catch (e: Exception) {}
            try { raf.close() } catch (e: Exception) {}
        }
        wavOut = null
    }

    /**
     * Written by the loop thread; stop() and release() read and reset it only after waiting on the
     * loop.
     */
    var lastPartial = ""

    fun release() {
        // Stops and waits for the loop first, so the recorder and WAV file are idle before they
        // are closed.
        isRunning = false
        try { loop?.get() } catch (e: Exception) {}
        try { closeWav() } catch (e: Exception) {}
        // Unlike stop(), the recorder is released without calling stop() first.
        try { audioRecord?.release() } catch (e: Exception) {}
        audioRecord = null
        // 仍有未回调的部分结果时，作为最终结果回调（与 stop() 一致）
        if (lastPartial.isNotBlank()) {
            val finalText = lastPartial.trim()
            mainHandler.post { onResult(finalText, true) }
            lastPartial = ""
        }
        // The recognizer is closed before the model it was built from.
        try { recognizer?.close() } catch (e: Exception) {}
        recognizer = null
        try { model?.close() } catch (e: Exception) {}
        model = null
        // After shutdown, the executor rejects new tasks, so prepare() and start() cannot be
        // reused on this instance.
        executor.shutdown()
    }
}
