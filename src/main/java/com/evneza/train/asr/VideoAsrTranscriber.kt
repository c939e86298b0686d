/*
 * Turns a video's sound into text entirely on the device, reporting progress, the final text or an
 * error through the three callbacks, always on the main thread. A call to transcribe queues one
 * job on a single background thread: the first audio track is decoded to a temporary raw file of
 * 16 kHz mono 16-bit little-endian samples, and that file is streamed through a bundled Vosk
 * recognizer whose model is unpacked from the app's assets on first use. Jobs run one after
 * another in call order. The volatile cancelled flag is shared by the job and the decode and
 * recognition loops, which check it between chunks.
 */
package com.evneza.train.asr

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evneza.train.model.ModelManager
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * 视频内容转写：从视频提取音频 -> 离线 ASR -> 文字
 */
class VideoAsrTranscriber(
    private val context: Context,
    private val onProgress: (String) -> Unit,
    private val onResult: (String) -> Unit,
    private val onError: (String) -> Unit
) {
    companion object {
        private const val TAG = "VideoAsr"
        /**
         * Both the decoder output and the recognizer use this rate; at 16-bit mono one second of
         * audio is 32000 bytes.
         */
        private const val TARGET_SAMPLE_RATE = 16000
    }

    /**
     * A single thread makes queued transcriptions run strictly in the order they were requested.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Written by cancel from any thread and read by the worker's loops, hence volatile.
     */
    @Volatile private var cancelled = false

    fun transcribe(videoUri: Uri) {
        executor.execute {
            try {
                // The flag is reset when each job starts, so cancel only stops the job that is
                // running at that moment.
                cancelled = false
                mainHandler.post { onProgress("正在提取音频...") }

                val pcmFile = extractAudioToPcm(videoUri)
                if (cancelled) { pcmFile?.delete(); return@execute }

                // Covers a video with no audio track, a decode error (both give null) and a stream
                // that decoded to no samples.
                if (pcmFile == null || pcmFile.length() == 0L) {
                    pcmFile?.delete()
                    mainHandler.post { onError("未找到音频轨道") }
                    return@execute
                }

                // Integer division truncates: 330000 bytes / 32000 gives 10 seconds.
                val durationSec = pcmFile.length() / (TARGET_SAMPLE_RATE * 2)
                mainHandler.post { onProgress("音频提取完成 (${durationSec}秒)，正在识别...") }

                val text = runAsr(pcmFile)

                pcmFile.delete()

                // A null text means runAsr has already reported its error.
                if (cancelled || text == null) return@execute

                if (text.isNotBlank()) {
                    mainHandler.post { onResult(text) }
                } else {
                    mainHandler.post { onError("未能识别出内容") }
                }

            } catch (e: Exception) {
                Log.e(TAG, "转写失败", e)
                mainHandler.post { onError("处理失败: ${e.message}") }
            }
        }
    }

    /**
     * Only sets the flag; the running job stops at its next loop check and delivers no result.
     */
    fun cancel() {
        cancelled = true
    }

    fun release() {
        cancel()
        // shutdown stops new work from being accepted but does not interrupt the job that is
        // running; that job is stopped only by the flag set above.
        executor.shutdown()
    }

    /**
     * 视频 -> 16kHz 单声道 16bit PCM
     */
    internal fun extractAudioToPcm(videoUri: Uri): File? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        var fos: FileOutputStream? = null
        try {
            extractor.setDataSource(context, videoUri, null)

            var audioTrackIndex = -1
            var audioFormat: MediaFormat? = null
            // Only the first track whose MIME type starts with audio/ is decoded, and any further
            // audio tracks are ignored.
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i
                    audioFormat = fmt
                    break
                }
            }

            if (audioTrackIndex < 0 || audioFormat == null) return null

            extractor.selectTrack(audioTrackIndex)
            val mime = audioFormat.getString(MediaFormat.KEY_MIME)!!
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(audioFormat, null, null, 0)
            codec.start()

            val pcmFile = File(context.cacheDir, "video_audio_${System.currentTimeMillis()}.pcm")
            fos = FileOutputStream(pcmFile)
            val bufInfo = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false

            // Feeding input and draining output alternate, and each dequeue waits at most 10 ms
            // (10_000 µs). A cancel leaves the loop early, and the partial file is still returned
            // for the caller to delete.
            while (!outputDone && !cancelled) {
                if (!inputDone) {
                    val inputIndex = codec.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val inputBuf = codec.getInputBuffer(inputIndex)!!
                        val sampleSize = extractor.readSampleData(inputBuf, 0)
                        // A negative size means the extractor has run out of samples; an empty
                        // buffer flagged end-of-stream lets the decoder flush what it holds and
                        // then signal the end on its output side.
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val outputIndex = codec.dequeueOutputBuffer(bufInfo, 10_000)
                // Negative indices, such as a timeout or a format change, are skipped; the current
                // output format is read again for each buffer.
                if (outputIndex >= 0) {
                    val outputBuf = codec.getOutputBuffer(outputIndex)!!
                    if (bufInfo.size > 0) {
                        // The decoder's output format, which may differ from the track's (HE-AAC
                        // decodes at twice the container's rate).
                        val pcmShorts = convertTo16kMono(outputBuf, bufInfo, codec.outputFormat)
                        // A null result means the buffer's sample encoding is not handled, so that
                        // chunk is left out of the file while decoding goes on.
                        if (pcmShorts != null) {
                            val bytes = ByteArray(pcmShorts.size * 2)
                            for (i in pcmShorts.indices) {
                                // Each sample is written low byte first (little-endian): 0x1234 is
                                // written as 0x34 then 0x12.
                                bytes[i * 2] = (pcmShorts[i].toInt() and 0xFF).toByte()
                                bytes[i * 2 + 1] = ((pcmShorts[i].toInt() shr 8) and 0xFF).toByte()
                            }
                            fos.write(bytes)
                        }
                    }
                    // Each buffer is handed back whether or not it held data; without this the
                    // decoder runs out of output buffers.
                    codec.releaseOutputBuffer(outputIndex, false)
                    if (bufInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        outputDone = true
                    }
                }
            }

            return pcmFile

        } catch (e: Exception) {
            Log.e(TAG, "提取音频失败", e)
            return null
        } finally {
            // Each release is wrapped on its own, so one failure does not stop the others from
            // running.
            try { fos?.close() } catch (_: Exception) {}
            try { codec?.stop() } catch (_: Exception) {}
            try { codec?.release() } catch (_: Exception) {}
            try { extractor.release() } catch (_: Exception) {}
        }
    }

    private fun convertTo16kMono(
        outputBuf: ByteBuffer,
        bufInfo: MediaCodec.BufferInfo,
        format: MediaFormat
    ): ShortArray? {
        val srcSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val srcChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // When the decoder states no encoding, 16-bit is assumed.
        val pcmEncoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            format.getInteger(MediaFormat.KEY_PCM_ENCODING)
        } else {
            AudioFormat.ENCODING_PCM_16BIT
        }

        if (pcmEncoding != AudioFormat.ENCODING_PCM_16BIT) {
            Log.w(TAG, "不支持的 PCM 编码: $pcmEncoding")
            return null
        }

        // Limits reading to the valid region reported by the decoder, whose PCM is in native byte
        // order.
        outputBuf.order(ByteOrder.nativeOrder())
        outputBuf.position(bufInfo.offset)
        outputBuf.limit(bufInfo.offset + bufInfo.size)

        // Two bytes per sample: a 4096-byte stereo buffer yields 2048 raw samples and 1024 frames.
        val totalSamples = bufInfo.size / 2
        val rawShorts = ShortArray(totalSamples)
        for (i in 0 until totalSamples) {
            rawShorts[i] = outputBuf.short
        }

        // The interleaved samples of each frame are averaged. The sum is an Int, so 30000 + 30000 =
        // 60000 does not overflow before halving to 30000. An incomplete trailing frame is dropped.
        val mono = if (srcChannels >= 2) {
            val monoSamples = totalSamples / srcChannels
            ShortArray(monoSamples) { i ->
                ((0 until srcChannels).sumOf { rawShorts[i * srcChannels + it].toInt() } / srcChannels).toShort()
            }
        } else {
            rawShorts
        }

        // Each decoder buffer is resampled on its own, so interpolation positions start again at
        // zero for every chunk.
        return if (srcSampleRate != TARGET_SAMPLE_RATE) {
            resampleLinear(mono, srcSampleRate, TARGET_SAMPLE_RATE)
        } else {
            mono
        }
    }

    /**
     * Each output sample i takes the input at position i × ratio and blends its two neighbours
     * linearly. At 44100 to 16000, ratio = 2.75625 and 1024 samples give 371 outputs; output 1 is
     * 0.24375 × in[2] + 0.75625 × in[3]. With a lower source rate the ratio is below 1 and the
     * data is stretched; an empty input gives an empty output.
     */
    private fun resampleLinear(input: ShortArray, srcRate: Int, dstRate: Int): ShortArray {
        val ratio = srcRate.toDouble() / dstRate
        val outLen = (input.size / ratio).toInt()
        val output = ShortArray(outLen)
        for (i in 0 until outLen) {
            val srcIdx = i * ratio
            val idx = srcIdx.toInt()
            val frac = srcIdx - idx
            // Past the last pair, the final input sample is repeated rather than blended with a
            // neighbour.
            output[i] = if (idx + 1 < input.size) {
                ((input[idx] * (1 - frac)) + (input[idx + 1] * frac)).toInt().toShort()
            } else {
                input[idx]
            }
        }
        return output
    }

    /**
     * 视频内容仅使用 Vosk 离线识别：
     * 始终使用内置的 vosk-model-small-cn-0.22 轻量模型，
     * 当前选择的模型不是 Vosk 引擎时仅记录日志
     */
    private fun runAsr(pcmFile: File): String? {
        var voskModel: Model? = null
        var voskRec: Recognizer? = null
        var input: BufferedInputStream? = null
        // The selected model's engine and name only feed the log below; recognition always uses
        // the bundled Vosk model.
        val current = ModelManager.selectedModel(context)
        if (current.engine != "vosk") {
            Log.i(TAG, "当前选择 ${current.name} 需 ${current.engine} 引擎，视频转写自动回退轻量模型")
        }

        try {
            // 使用默认 Vosk 模型（轻量中文）
            val modelDir = File(context.filesDir, "vosk-model-small-cn-0.22")
            // Both marker files must exist for an extraction to count; otherwise the archive is
            // unpacked again.
            if (!(File(modelDir, "am/final.mdl").exists() &&
                  File(modelDir, "conf/mfcc.conf").exists())) {
                mainHandler.post { onProgress("正在解压识别模型(43MB)...") }
                if (!extractVoskModel(modelDir)) {
                    mainHandler.post { onError("识别模型解压失败") }
                    return null
                }
            }

            mainHandler.post { onProgress("正在加载识别引擎...") }
            voskModel = Model(modelDir.absolutePath)
            // The rate must match the 16 kHz data written by extractAudioToPcm, because the
            // recognizer reads the file bytes as they are.
            voskRec = Recognizer(voskModel, TARGET_SAMPLE_RATE.toFloat())
            // Requests word-level detail in results; only the text is read below.
            voskRec.setWords(true)
            voskRec.setPartialWords(true)

            // transcribe only calls this with a non-empty file, so the percentage below never
            // divides by zero.
            val totalBytes = pcmFile.length()
            var processedBytes = 0L
            input = BufferedInputStream(FileInputStream(pcmFile))
            // 8192 bytes are 4096 samples, about 256 ms of audio per chunk.
            val buf = ByteArray(8192)
            val collected = StringBuilder()
            var lastReport = -1

            while (true) {
                val read = input.read(buf)
                if (read <= 0) break
                if (cancelled) {
                    input.close()
                    // An empty string, not null, so that the caller knows no error was posted; the
                    // caller then discards it because the flag is set.
                    return ""
                }

                // When an utterance ends the recognizer returns true, and its final text is kept.
                if (voskRec.acceptWaveForm(buf, read)) {
                    appendSeg(collected, parseJsonText(voskRec.getResult(), "text"))
                }
                processedBytes += read

                val pct = (100 * processedBytes / totalBytes).toInt()
                // A report is sent only when the integer percentage lands on a new multiple of 5,
                // so when chunks are large compared with the file some steps (for example 50 → 51
                // skipping 50) are never shown.
                if (pct != lastReport && pct % 5 == 0) {
                    lastReport = pct
                    mainHandler.post { onProgress("识别中... $pct%") }
                }
            }
            input.close()

            // The audio still buffered at end of input is flushed as the last segment.
            appendSeg(collected, parseJsonText(voskRec.getFinalResult(), "text"))

            // Segments are joined by single spaces; an empty result leads transcribe to report
            // that nothing was recognized.
            return collected.toString().trim()

        } catch (e: Exception) {
            Log.e(TAG, "ASR 失败", e)
            mainHandler.post { onError("识别失败: ${e.message}") }
            // Null tells transcribe the error has already been posted here, so it must not post
            // another.
            return null
        } finally {
            try { input?.close() } catch (_: Exception) {}
            try { voskRec?.close() } catch (_: Exception) {}
            try { voskModel?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Returns false on any exception, which runAsr then reports as a failed extraction; files
     * written before the failure are left in place.
     */
    private fun extractVoskModel(modelDir: File): Boolean {
        return try {
            if (!modelDir.exists()) modelDir.mkdirs()
            context.assets.open("models/vosk/vosk-model-small-cn-0.22.zip").use { input ->
                ZipInputStream(input).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        // The archive's top-level folder is stripped so the files land directly in
                        // modelDir; entries outside that folder keep their full names.
                        val rel = entry.name.removePrefix("vosk-model-small-cn-0.22/")
                        // The entry for the top-level folder itself becomes empty after stripping
                        // and is skipped.
                        if (rel.isEmpty()) { zis.closeEntry(); entry = zis.nextEntry; continue }
                        val target = File(modelDir, rel)
                        if (entry.isDirectory) {
                            target.mkdirs()
                        } else {
                            target.parentFile?.mkdirs()
                            // copyTo reads only up to the end of the current entry, and use closes
                            // each output file before the next entry starts.
                            FileOutputStream(target).use { zis.copyTo(it) }
                        }
                        zis.closeEntry()
                        entry = zis.nextEntry
                    }
                }
            }
            Log.i(TAG, "Vosk 模型解压完成 -> ${modelDir.absolutePath}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Vosk 解压失败", e)
            false
        }
    }

    /**
     * Any parse failure becomes an empty string, which appendSeg then ignores, so a bad result
     * never aborts recognition.
     */
    private fun parseJsonText(json: String, key: String): String {
        return try {
            JSONObject(json).optString(key, "").trim()
        } catch (e: Exception) {
            Log.w(TAG, "解析 Vosk 结果失败: ${e.message}")
            ""
        }
    }

    /**
     * Blank segments are dropped, and a space is added only between non-empty parts, so the text
     * has no leading or doubled spaces.
     */
    private fun appendSeg(sb: StringBuilder, seg: String) {
        if (seg.isBlank()) return
        if (sb.isNotEmpty()) sb.append(" ")
        sb.append(seg)
    }
}
