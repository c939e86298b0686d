/*
 * Stand-in for the sherpa-onnx Android library, which no package registry serves. It holds only the
 * members SenseVoiceAsr calls, so the app compiles; there is no native inference engine behind it,
 * and building a recognizer fails the way a missing native library would.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

data class QnnConfig(val backendLib: String, val contextBinary: String, val systemLib: String)
data class FeatureConfig(val sampleRate: Int, val featureDim: Int, val dither: Float)
data class HomophoneReplacerConfig(val dictDir: String, val lexicon: String, val ruleFsts: String)

data class OfflineSenseVoiceModelConfig(val model: String, val language: String, val useItn: Boolean, val qnn: QnnConfig)
data class OfflineTransducerModelConfig(val encoder: String, val decoder: String, val joiner: String, val qnn: QnnConfig)
data class OfflineParaformerModelConfig(val model: String, val qnn: QnnConfig)
data class OfflineWhisperModelConfig(val encoder: String, val decoder: String, val language: String, val task: String,
                                     val tailPaddings: Int, val timestamps: Boolean, val extra: Boolean)
data class OfflineFireRedAsrModelConfig(val encoder: String, val decoder: String)
data class OfflineMoonshineModelConfig(val a: String, val b: String, val c: String, val d: String, val e: String)
data class OfflineNemoEncDecCtcModelConfig(val model: String)
data class OfflineDolphinModelConfig(val model: String)
data class OfflineZipformerCtcModelConfig(val model: String, val qnn: QnnConfig)
data class OfflineWenetCtcModelConfig(val model: String)
data class OfflineOmnilingualAsrCtcModelConfig(val model: String)
data class OfflineMedAsrCtcModelConfig(val model: String)
data class OfflineFunAsrNanoModelConfig(val a: String, val b: String, val c: String, val d: String, val e: String, val f: String,
                                        val g: Int, val h: Float, val i: Float, val j: Int, val k: String, val l: Boolean, val m: String)
data class OfflineQwen3AsrModelConfig(val a: String, val b: String, val c: String, val d: String, val e: Int, val f: Int,
                                      val g: Float, val h: Float, val i: Int, val j: String)
data class OfflineFireRedAsrCtcModelConfig(val model: String)
data class OfflineCanaryModelConfig(val a: String, val b: String, val c: String, val d: String, val e: Boolean)
data class OfflineCohereTranscribeModelConfig(val a: String, val b: String, val c: String, val d: Boolean, val e: Boolean)

data class OfflineModelConfig(
    val transducer: OfflineTransducerModelConfig, val paraformer: OfflineParaformerModelConfig,
    val whisper: OfflineWhisperModelConfig, val fireRedAsr: OfflineFireRedAsrModelConfig,
    val moonshine: OfflineMoonshineModelConfig, val nemo: OfflineNemoEncDecCtcModelConfig,
    val senseVoice: OfflineSenseVoiceModelConfig, val dolphin: OfflineDolphinModelConfig,
    val zipformerCtc: OfflineZipformerCtcModelConfig, val wenetCtc: OfflineWenetCtcModelConfig,
    val omnilingual: OfflineOmnilingualAsrCtcModelConfig, val medAsr: OfflineMedAsrCtcModelConfig,
    val funAsrNano: OfflineFunAsrNanoModelConfig, val qwen3: OfflineQwen3AsrModelConfig,
    val fireRedAsrCtc: OfflineFireRedAsrCtcModelConfig, val canary: OfflineCanaryModelConfig,
    val cohere: OfflineCohereTranscribeModelConfig,
    val teleSpeech: String, val numThreads: Int, val debug: Boolean, val provider: String,
    val modelType: String, val tokens: String, val modelingUnit: String, val bpeVocab: String,
)

data class OfflineRecognizerConfig(
    val featConfig: FeatureConfig, val modelConfig: OfflineModelConfig, val hr: HomophoneReplacerConfig,
    val decodingMethod: String, val maxActivePaths: Int, val hotwordsFile: String, val hotwordsScore: Float,
    val ruleFsts: String, val ruleFars: String, val blankPenalty: Float,
)

data class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal val samples = ArrayList<Float>()
    // This stub ignores sampleRate, whereas the library hands it to native code along with the
    // samples.
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { samples.forEach { this.samples.add(it) } }
}

class OfflineRecognizer(assetManager: AssetManager, config: OfflineRecognizerConfig) {
    init {
        // The real library loads its model through JNI; this stand-in has none to load.
        throw UnsupportedOperationException("sherpa-onnx native engine is not available (stand-in)")
    }
    fun createStream(): OfflineStream = OfflineStream()
    /**
     * This stub does nothing here, whereas the library runs recognition on the stream's samples.
     */
    fun decode(stream: OfflineStream) {}
    /**
     * This stub always gives empty text, whereas the library returns the text decoded for the
     * stream.
     */
    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult("")
}
