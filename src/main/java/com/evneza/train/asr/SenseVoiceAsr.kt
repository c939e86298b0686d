/*
 * Runs on-device speech recognition on microphone audio and reports the text through two
 * callbacks, which are always posted to the main thread. prepare() builds the sherpa-onnx offline
 * recognizer on a single background thread. start() then queues a recording loop on that same
 * thread; the loop reads 16 kHz mono PCM, converts it to floats and decodes it in three-second
 * blocks. One AtomicBoolean controls the loop, so stop() only clears it and frees the recorder.
 * release() belongs last because it shuts the executor down.
 */
package com.evneza.train.asr

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.HomophoneReplacerConfig
import com.k2fsa.sherpa.onnx.OfflineCanaryModelConfig
import com.k2fsa.sherpa.onnx.OfflineCohereTranscribeModelConfig
import com.k2fsa.sherpa.onnx.OfflineDolphinModelConfig
import com.k2fsa.sherpa.onnx.OfflineFireRedAsrCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineFireRedAsrModelConfig
import com.k2fsa.sherpa.onnx.OfflineFunAsrNanoModelConfig
import com.k2fsa.sherpa.onnx.OfflineMedAsrCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineOmnilingualAsrCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineQwen3AsrModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import com.k2fsa.sherpa.onnx.OfflineWenetCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import com.k2fsa.sherpa.onnx.OfflineZipformerCtcModelConfig
import com.k2fsa.sherpa.onnx.QnnConfig
import com.evneza.train.CrashLog
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * onResult receives each decoded block with isFinal false, plus one readiness message after
 * loading. onError receives load failures, calls made before loading finishes, and microphone
 * setup failures.
 */
class SenseVoiceAsr(
    private val context: Context,
    private val onResult: (text: String, isFinal: Boolean) -> Unit,
    private val onError: (String) -> Unit
) {
    companion object {
        private const val TAG = "LocalAsr"
        private const val SAMPLE_RATE = 16000
        private const val ASSET_MODEL_DIR = "models/sensevoice"
        private const val LOCAL_MODEL_DIR = "models/sensevoice"
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Loading and the recording loop both run on this one thread, and the loop decodes inline, so
     * the recognizer is never used from two threads at once.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Null until loadEngine succeeds; both isReady and recognizeChunk check it.
     */
    private var recognizer: OfflineRecognizer? = null
    private var audioRecord: AudioRecord? = null
    /**
     * start() sets it. stop() or a failed recorder setup clears it. recordLoop checks it once per
     * read.
     */
    private val isRecording = AtomicBoolean(false)

    /**
     * Lives in app-private storage; modelFile and tokensFile are the copy targets used by
     * extractFromAssets.
     */
    private val modelDir: File
        get() = File(context.filesDir, LOCAL_MODEL_DIR)
    private val modelFile: File
        get() = File(modelDir, "model.onnx")
    private val tokensFile: File
        get() = File(modelDir, "tokens.txt")

    // 模型直接从 assets 加载，始终可用
    val isModelReady: Boolean
        get() = true

    /**
     * Because isModelReady is constant, this only tells whether loadEngine has assigned the
     * recognizer.
     */
    val isReady: Boolean
        get() = isModelReady && recognizer != null

    fun prepare() {
        executor.execute { loadEngine() }
    }

    /**
     * Returns false instead of throwing when creating the directory or either copy fails.
     */
    private fun extractFromAssets(): Boolean {
        return try {
            if (!modelDir.exists()) modelDir.mkdirs()
            copyAsset("$ASSET_MODEL_DIR/model.onnx", modelFile)
            copyAsset("$ASSET_MODEL_DIR/tokens.txt", tokensFile)
            true
        } catch (e: Exception) {
            Log.e(TAG, "解压失败", e)
            false
        }
    }

    private fun copyAsset(assetPath: String, target: File) {
        // A non-empty existing file counts as already extracted, so later calls do no I/O.
        if (target.exists() && target.length() > 0) return
        context.assets.open(assetPath).use { input ->
            target.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        // Integer division logs whole megabytes only, so a file under 1 MB shows as 0MB.
        Log.i(TAG, "解压 $assetPath -> $target (${target.length() / 1024 / 1024}MB)")
    }

    private fun loadEngine() {
        try {
            // These are asset paths, not file paths: the recognizer is built with context.assets
            // below and reads the model straight from the APK.
            val model = "$ASSET_MODEL_DIR/model.onnx"
            val tokens = "$ASSET_MODEL_DIR/tokens.txt"

            // Every model config that takes QNN settings shares these empty ones.
            val qnnConfig = QnnConfig("", "", "")
            val senseVoice = OfflineSenseVoiceModelConfig(
                model,
                "zh",
                false,
                qnnConfig
            )
            // The arguments are positional. Only the SenseVoice entry and the tokens path are
            // filled, and every other model family gets empty paths.
            val modelConfig = OfflineModelConfig(
                OfflineTransducerModelConfig("", "", "", qnnConfig),
                OfflineParaformerModelConfig("", qnnConfig),
                OfflineWhisperModelConfig("", "", "", "", 0, false, false),
                OfflineFireRedAsrModelConfig("", ""),
                OfflineMoonshineModelConfig("", "", "", "", ""),
                OfflineNemoEncDecCtcModelConfig(""),
                senseVoice,
                OfflineDolphinModelConfig(""),
                OfflineZipformerCtcModelConfig("", qnnConfig),
                OfflineWenetCtcModelConfig(""),
                OfflineOmnilingualAsrCtcModelConfig(""),
                OfflineMedAsrCtcModelConfig(""),
                OfflineFunAsrNanoModelConfig("", "", "", "", "", "", 0, 0.0f, 0.0f, 0, "", false, ""),
                OfflineQwen3AsrModelConfig("", "", "", "", 0, 0, 0.0f, 0.0f, 0, ""),
                OfflineFireRedAsrCtcModelConfig(""),
                OfflineCanaryModelConfig("", "", "", "", false),
                OfflineCohereTranscribeModelConfig("", "", "", false, false),
                "", 2, true, "cpu", "sensevoice", tokens, "", ""
            )
            val featConfig = FeatureConfig(SAMPLE_RATE, 1, 1.0f)
            val recConfig = OfflineRecognizerConfig(
                featConfig,
                modelConfig,
                HomophoneReplacerConfig("", "", ""),
                "", 2, "", 1.0f, "", "", 0.6f
            )
            recognizer = OfflineRecognizer(context.assets, recConfig)
            Log.i(TAG, "SenseVoice 引擎加载成功")
            CrashLog.log("ASR 引擎加载成功")
            // Readiness arrives through onResult as ordinary non-final text, not through a
            // separate callback.
            mainHandler.post { onResult("[引擎就绪] 可以开始训练", false) }
        } catch (e: Exception) {
            Log.e(TAG, "加载引擎失败", e)
            CrashLog.e("asr", "ASR 引擎加载失败", e)
            mainHandler.post { onError("ASR 引擎加载失败：${e.message}") }
        }
    }

    fun start() {
        // A call made before loadEngine succeeds is rejected with an error, not queued.
        if (!isReady) {
            mainHandler.post { onError("ASR 未就绪，请稍候") }
            return
        }
        // getAndSet turns a second start() during recording into a no-op, so one session queues
        // only one recordLoop.
        if (isRecording.getAndSet(true)) return
        executor.execute { recordLoop() }
    }

    /**
     * Clearing the flag first makes recordLoop leave its loop once its pending read returns.
     */
    fun stop() {
        isRecording.set(false)
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
    }

    private fun recordLoop() {
        val bufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer holds at least SAMPLE_RATE * 2 bytes, which is 32000 bytes or one second of
        // 16-bit mono audio, even when the device minimum is smaller.
        val ar = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(bufSize, SAMPLE_RATE * 2))
        audioRecord = ar
        // Resetting the flag on failure lets a later start() try again.
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            isRecording.set(false)
            ar.release()
            audioRecord = null
            mainHandler.post { onError("录音初始化失败") }
            return
        }
        ar.startRecording()
        // 8000 shorts is half a second of audio per read at 16 kHz.
        val buffer = ShortArray(SAMPLE_RATE / 2)
        // 每累积 3 秒音频识别一次
        val floatChunk = ArrayList<Float>(SAMPLE_RATE * 3)
        var totalSamples = 0
        while (isRecording.get()) {
            val n = ar.read(buffer, 0, buffer.size)
            if (n > 0) {
                totalSamples += n
                // Dividing by 32768 maps signed 16-bit samples from -32768..32767 onto -1.0 to
                // just under 1.0.
                for (i in 0 until n) floatChunk.add(buffer[i] / 32768.0f)
                // 48000 samples is three seconds, so six full 8000-sample reads fill a block.
                // Reads can return fewer samples, so a block may run slightly past 48000.
                if (totalSamples >= SAMPLE_RATE * 3) {
                    // Copying the samples out before clear() lets the same list refill while the
                    // copy is decoded.
                    val pcm = floatChunk.toFloatArray()
                    totalSamples = 0
                    floatChunk.clear()
                    // Decoding runs inline, so no reads happen until it returns.
                    recognizeChunk(pcm)
                }
            }
        }
        // Any exception from stopping is ignored so that release still runs.
        try { ar.stop() } catch (_: Exception) {}
        ar.release()
        audioRecord = null
    }

    /**
     * Each block gets a fresh stream, so its text carries no context from earlier blocks. Blank
     * results are dropped and decoding errors are only logged.
     */
    private fun recognizeChunk(pcm: FloatArray) {
        try {
            val r = recognizer ?: return
            val stream = r.createStream()
            stream.acceptWaveform(pcm, SAMPLE_RATE)
            r.decode(stream)
            val text = r.getResult(stream).text
            if (text.isNotBlank()) mainHandler.post { onResult(text, false) }
        } catch (e: Exception) {
            Log.w(TAG, "识别块失败", e)
        }
    }

    /**
     * shutdown() lets a running recordLoop finish once stop() has cleared the flag, but it accepts
     * no new tasks, so prepare() and start() cannot be used afterwards.
     */
    fun release() {
        stop()
        executor.shutdown()
    }
}
