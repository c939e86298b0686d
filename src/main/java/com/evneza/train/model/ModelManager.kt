/*
 * Keeps the catalogue of speech-recognition models and the user's choice among them, and installs
 * the downloadable ones under the app's files directory. Selection lives in shared preferences:
 * choosing a model stores its id, and removing the active model switches the choice back to the
 * built-in one. A hardware probe scores each model against heap, RAM and free storage, and stores
 * the result as pipe-separated text for later recommendations. Downloads run on a worker thread
 * and post every callback to the main looper. Multi-file models try direct per-file links first
 * and fall back to the archive URL, which is then extracted with path checks.
 */
package com.evneza.train.model

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import com.evneza.train.data.Prefs
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/** ASR inference model manager. */
object ModelManager {
    /**
     * Ids are stored in preferences and in cached probe lines, so renaming one orphans saved
     * selections and capability entries.
     */
    const val ID_SMALL = "vosk_small"
    const val ID_MID = "sherpa_zipformer"
    const val ID_LARGE = "sherpa_sensevoice"
    const val KEY_SELECTED = "selected_model_id"

    /**
     * A model is counted as installed when it is built in or when its dirName folder under
     * files/models is non-empty. When directFiles is non-empty, it is tried before downloadUrl and
     * isZip.
     */
    data class ModelInfo(
        val id: String,
        val name: String,
        val sizeText: String,
        val sizeMb: Long,
        val stars: Int,
        val description: String,
        val downloadUrl: String,
        val dirName: String,
        val isZip: Boolean,
        val isBuiltIn: Boolean = false,
        val engine: String,                       // "vosk" | "sherpa"
        val directFiles: List<Pair<String, Long>> = emptyList() // (url, expected bytes) for multi-file models
    )

    /**
     * List order matters: recommendedId takes the last supported entry, so models run from
     * smallest to largest. selectedModel falls back to index 0, which must be the built-in model.
     */
    val models: List<ModelInfo> = listOf(
        ModelInfo(
            id = ID_SMALL,
            name = "轻量模型",
            sizeText = "43MB",
            sizeMb = 43,
            stars = 2,
            description = "日常练习够用，加载快",
            downloadUrl = "https://alphacephei.com/vosk/models/vosk-model-small-cn-0.22.zip",
            dirName = "vosk-model-small-cn-0.22",
            isZip = true,
            isBuiltIn = true,
            engine = "vosk"
        ),
        ModelInfo(
            id = ID_MID,
            name = "标准模型",
            sizeText = "189MB",
            sizeMb = 189,
            stars = 4,
            description = "精度高，推荐日常使用",
            downloadUrl = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20-mobile.tar.bz2",
            dirName = "sherpa_zipformer",
            isZip = false,
            engine = "sherpa",
            directFiles = listOf(
                "https://hf-mirror.com/csukuangfj/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20/resolve/main/encoder-epoch-99-avg-1.int8.onnx" to 181895032L,
                "https://hf-mirror.com/csukuangfj/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20/resolve/main/decoder-epoch-99-avg-1.int8.onnx" to 13091040L,
                "https://hf-mirror.com/csukuangfj/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20/resolve/main/joiner-epoch-99-avg-1.int8.onnx" to 3228404L,
                "https://hf-mirror.com/csukuangfj/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20/resolve/main/tokens.txt" to 56317L
            )
        ),
        ModelInfo(
            id = ID_LARGE,
            name = "专业模型",
            sizeText = "999MB",
            sizeMb = 999,
            stars = 5,
            description = "最高精度，适合专业录制",
            downloadUrl = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17.tar.bz2",
            dirName = "sherpa_sensevoice",
            isZip = false,
            engine = "sherpa"
        )
    )

    // ---- selection ----
    fun selectedId(context: Context): String =
        Prefs.sp(context).getString(KEY_SELECTED, ID_SMALL) ?: ID_SMALL

    fun select(context: Context, id: String) {
        Prefs.sp(context).edit().putString(KEY_SELECTED, id).apply()
    }

    /**
     * A stored id that matches no entry, for example one left over from a removed model, resolves
     * to the first model instead of failing.
     */
    fun selectedModel(context: Context): ModelInfo =
        models.firstOrNull { it.id == selectedId(context) } ?: models[0]

    fun isActive(context: Context, id: String): Boolean = selectedId(context) == id

    // ---- install state ----
    fun modelDir(context: Context, m: ModelInfo): File = File(context.filesDir, "models/${m.dirName}")

    /**
     * Any leftover file counts as installed, which is why downloadArchive wipes the folder when
     * every source fails.
     */
    fun isInstalled(context: Context, m: ModelInfo): Boolean {
        if (m.isBuiltIn) return true
        val dir = modelDir(context, m)
        return dir.exists() && dir.listFiles()?.isNotEmpty() == true
    }

    /** Uninstall a downloaded model. Returns false if it is the built-in model or deletion fails. */
    fun deleteModel(context: Context, m: ModelInfo): Boolean {
        // The built-in model has no folder to delete, so it reports false and the selection is
        // left unchanged.
        if (m.isBuiltIn) return false
        return try {
            val dir = modelDir(context, m)
            // If the folder is already gone, deletion counts as successful, so the selection can
            // still be reset below.
            if (dir.exists() && !dir.deleteRecursively()) return false
            // If the deleted model was the active one, fall back to the built-in model.
            if (selectedId(context) == m.id) select(context, ID_SMALL)
            true
        } catch (e: Exception) {
            false
        }
    }

    // ---- capability (runtime probe) ----
    data class Capability(
        val modelId: String,
        val supported: Boolean,
        val level: String,   // "推荐" / "可选" / "不建议" / "不支持"
        val reason: String
    )

    /**
     * Returns 0 when the filesystem cannot be queried. The free-space check in download then
     * fails, because every model needs more than 0 MB.
     */
    fun freeSpaceMb(context: Context): Long = try {
        val stat = StatFs(context.filesDir.absolutePath)
        stat.availableBytes / 1024 / 1024
    } catch (e: Exception) {
        0
    }

    fun heapMaxMb(): Long = Runtime.getRuntime().maxMemory() / 1024 / 1024

    /**
     * Returns 0 if the system service is unavailable, and that fails both sherpa thresholds in
     * capabilityTest.
     */
    fun totalMemMb(context: Context): Long = try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        mi.totalMem / 1024 / 1024
    } catch (e: Exception) {
        0
    }

    /** Run a runtime capability probe, persist the result, return it. */
    fun capabilityTest(context: Context): List<Capability> {
        val heapMax = heapMaxMb()
        val totalMem = totalMemMb(context)
        val freeMb = freeSpaceMb(context)

        // Each model is checked against fixed floors in MB. For example, heap 512, RAM 8192 and
        // free space 3000 pass the mid check (384/6144/1024) but fail the large one
        // (768/12288/2048). The displayed GB figure is integer division, so 8192 MB shows as 8.
        val results = models.map { m ->
            when (m.id) {
                ID_SMALL -> Capability(m.id, true, "推荐", "所有机型可用，已内置 43MB")
                ID_MID -> {
                    val ok = heapMax >= 384 && totalMem >= 6144 && freeMb >= 1024
                    Capability(
                        m.id, ok,
                        if (ok) "推荐" else "不支持",
                        if (ok) "内存充足（堆 ${heapMax}MB / 内存 ${totalMem / 1024}GB），可流畅运行"
                        else "应用可用堆 ${heapMax}MB，运行 228MB 大模型有闪退风险，建议用轻量模型"
                    )
                }
                ID_LARGE -> {
                    val ok = heapMax >= 768 && totalMem >= 12288 && freeMb >= 2048
                    Capability(
                        m.id, ok,
                        if (ok) "可选" else "不建议",
                        if (ok) "旗舰配置（堆 ${heapMax}MB），可尝试 894MB 专业模型"
                        else "内存/存储不足（堆 ${heapMax}MB / 内存 ${totalMem / 1024}GB），下载会浪费流量"
                    )
                }
                else -> Capability(m.id, false, "不支持", "未知模型")
            }
        }

        // Persist.
        Prefs.asrCapabilityJson = results.joinToString("\n") { "${it.modelId}|${it.supported}|${it.level}|${it.reason}" }
        Prefs.asrCapabilityAt = System.currentTimeMillis()
        return results
    }

    /**
     * Returns null when nothing was stored, so callers can tell "never probed" apart from an empty
     * result. Lines with fewer than four fields are dropped.
     */
    fun cachedCapability(context: Context): List<Capability>? {
        val raw = Prefs.asrCapabilityJson
        if (raw.isBlank()) return null
        return raw.split("\n").mapNotNull { line ->
            val p = line.split("|")
            if (p.size >= 4) Capability(p[0], p[1] == "true", p[2], p[3]) else null
        }
    }

    /** Best supported model id (large > mid > small). */
    fun recommendedId(context: Context, caps: List<Capability>? = null): String {
        val c = caps ?: cachedCapability(context) ?: return ID_SMALL
        return c.lastOrNull { it.supported }?.modelId ?: ID_SMALL
    }

    fun capFor(caps: List<Capability>, id: String): Capability? = caps.firstOrNull { it.modelId == id }

    // ---- download + extract ----

    private class CountingInputStream(file: File, private val onProgress: (Int) -> Unit) :
        FilterInputStream(FileInputStream(file)) {
        private var read = 0L
        private val total = file.length()
        /**
         * Starts at -1 so the first read reports even 0%. After that a value is sent only when the
         * integer percent changes, at most about 101 calls per file.
         */
        private var lastPct = -1

        override fun read(): Int {
            val b = super.read()
            if (b >= 0) {
                read++
                report()
            }
            return b
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val n = super.read(b, off, len)
            if (n > 0) {
                read += n
                report()
            }
            return n
        }

        private fun report() {
            // An empty file has length 0, which would divide by zero, so nothing is reported in
            // that case.
            if (total > 0) {
                val pct = (read * 100 / total).toInt()
                if (pct != lastPct) {
                    lastPct = pct
                    onProgress(pct)
                }
            }
        }
    }

    /**
     * Download + extract a model. [onStage] reports a human-readable phase message.
     * [onProgress] is 0..100.
     */
    fun download(
        context: Context,
        m: ModelInfo,
        onProgress: (Int) -> Unit,
        onDone: (Boolean, String) -> Unit,
        onStage: ((String) -> Unit)? = null
    ) {
        // Network and disk work must stay off the main thread, and every callback is marshalled
        // back through a main-looper Handler.
        Thread {
            try {
                // Pre-check free space: need room for archive + extracted (≈ 3× archive).
                val needMb = m.sizeMb * 3 + 128
                if (freeSpaceMb(context) < needMb) {
                    Handler(Looper.getMainLooper()).post { onDone(false, "存储空间不足（至少需要 ${needMb}MB）") }
                    return@Thread
                }

                val dir = modelDir(context, m)
                dir.mkdirs()

                // Preferred path: download the individual ONNX files directly
                // (multi-file models). Falls back to the archive URL on failure.
                if (m.directFiles.isNotEmpty()) {
                    // The direct path posts onDone only on success. On failure it only posts a
                    // stage message, so the archive attempt below produces the single final
                    // outcome.
                    val direct = downloadDirectFiles(context, m, dir, onProgress, onDone, onStage)
                    if (direct) return@Thread
                    // direct failed — fall through to the archive (downloadUrl is set)
                    // so the user still gets an automatic retry via another path.
                    Handler(Looper.getMainLooper()).post {
                        onStage?.invoke("直链下载失败，改用压缩包下载...")
                    }
                }

                downloadArchive(context, m, dir, onProgress, onDone, onStage)
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post { onDone(false, "失败: ${e.message}") }
            }
        }.start()
    }

    /**
     * Download individual model files directly (no extraction). Returns true on success.
     */
    private fun downloadDirectFiles(
        context: Context,
        m: ModelInfo,
        dir: File,
        onProgress: (Int) -> Unit,
        onDone: (Boolean, String) -> Unit,
        onStage: ((String) -> Unit)?
    ): Boolean {
        // Progress covers all files together. With the mid model's sizes (198270793 bytes in
        // total), finishing the first file alone gives 181895032*100/198270793 = 91%.
        val totalBytes = m.directFiles.sumOf { it.second }
        var doneBytes = 0L
        for ((i, pair) in m.directFiles.withIndex()) {
            val (url, expected) = pair
            val fileName = url.substringAfterLast('/')
            val target = File(dir, fileName)
            // Each file streams to its own cache temp, and only a completed, size-checked file is
            // moved into the model folder. A partial file therefore never makes the folder look
            // installed.
            val tmp = File(context.cacheDir, "dlf_${m.id}_${fileName}.tmp")
            var downloaded = 0L
            try {
                Handler(Looper.getMainLooper()).post {
                    onStage?.invoke("下载模型文件 ${i + 1}/${m.directFiles.size}（$fileName）...")
                }
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 20_000
                conn.readTimeout = 120_000
                conn.instanceFollowRedirects = true
                val input = conn.inputStream
                val out = FileOutputStream(tmp)
                val buf = ByteArray(128 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    downloaded += n
                    val pct = ((doneBytes + downloaded) * 100 / totalBytes).toInt()
                    Handler(Looper.getMainLooper()).post { onProgress(pct) }
                }
                out.close()
                input.close()
                // Comparing against the catalogue byte count catches truncated transfers and error
                // pages that were served as content.
                if (downloaded != expected) {
                    throw IOException("文件大小不符（期望 $expected，实际 $downloaded）")
                }
                // If renameTo fails, for example because the cache and files directories are on
                // different filesystems, the code copies the file and then deletes the temp.
                if (!tmp.renameTo(target)) {
                    tmp.copyTo(target, overwrite = true)
                    tmp.delete()
                }
                doneBytes += downloaded
            } catch (e: Exception) {
                Log.e("ModelManager", "直链文件下载失败: $url", e)
                runCatching { tmp.delete() }
                // The archive fallback follows and reports the outcome, so this is only a stage.
                Handler(Looper.getMainLooper()).post {
                    onStage?.invoke("直链下载失败: ${e.message ?: url}")
                }
                // Files already moved into the folder stay there. The archive fallback either
                // overwrites them on extraction or deletes the whole folder if every source fails.
                return false
            }
        }
        Handler(Looper.getMainLooper()).post { onDone(true, "下载完成") }
        return true
    }

    /** Download an archive and extract (zip or tar.bz2). */
    private fun downloadArchive(
        context: Context,
        m: ModelInfo,
        dir: File,
        onProgress: (Int) -> Unit,
        onDone: (Boolean, String) -> Unit,
        onStage: ((String) -> Unit)?
    ) {
        // Sources are tried strictly in order. The loop stops after the first one that downloads
        // and extracts without throwing.
        val candidates = downloadCandidates(m)
        var lastError = "未知错误"
        var success = false
        for ((i, url) in candidates.withIndex()) {
            if (success) break
            // The same temp name is reused for every source, so each failure deletes it before the
            // next attempt.
            val tmp = File(context.cacheDir, "dl_${m.id}.tmp")
            try {
                Handler(Looper.getMainLooper()).post {
                    onStage?.invoke("连接下载源 ${i + 1}/${candidates.size}...")
                }
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 20_000
                conn.readTimeout = 120_000
                conn.instanceFollowRedirects = true
                // contentLength is -1 when the server sends no length. In that case download
                // progress is skipped, and only stage messages and extraction percentages appear.
                val total = conn.contentLength
                val input = conn.inputStream
                val out = FileOutputStream(tmp)
                val buf = ByteArray(64 * 1024)
                var downloaded = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    downloaded += n
                    if (total > 0) {
                        val pct = (downloaded * 100 / total).toInt()
                        Handler(Looper.getMainLooper()).post { onProgress(pct) }
                    }
                }
                out.close()
                input.close()

                Handler(Looper.getMainLooper()).post {
                    onStage?.invoke("下载完成，正在解压（首次约 10-20 分钟，请勿关闭 APP）...")
                }

                // Extraction progress is reported as a stage message.
                val onExtract: (Int) -> Unit = { p ->
                    Handler(Looper.getMainLooper()).post {
                        onStage?.invoke("正在解压 $p%（首次约 10-20 分钟，请勿关闭 APP）...")
                    }
                }

                // Extraction writes straight into the model folder. An exception part-way through
                // leaves files behind and moves on to the next source.
                if (m.isZip) unzip(tmp, dir, onExtract) else extractTarBz2(tmp, dir, onExtract)
                tmp.delete()
                success = true
                Handler(Looper.getMainLooper()).post { onDone(true, "下载完成") }
            } catch (e: Exception) {
                Log.e("ModelManager", "下载源 ${i + 1} 失败: $url", e)
                lastError = e.message ?: url
                runCatching { tmp.delete() }
                // try next
            }
        }
        // Deleting the folder keeps isInstalled false after total failure. lastError holds only
        // the message from the last source tried.
        if (!success) {
            // Files already written would make the model count as installed.
            dir.deleteRecursively()
            Handler(Looper.getMainLooper()).post { onDone(false, "下载失败（已尝试 ${candidates.size} 个源）: $lastError") }
        }
    }

    /**
     * Download URLs tried in order: for GitHub URLs the proxy mirrors first,
     * then the original URL as a fallback.
     */
    private fun downloadCandidates(m: ModelInfo): List<String> {
        val urls = mutableListOf<String>()
        // Only URLs with this prefix get the mirror-prefixed variants; others are tried once, as
        // given.
        if (m.downloadUrl.startsWith("https://github.com/")) {
            listOf("https://gh-proxy.com/", "https://ghproxy.net/", "https://ghfast.top/")
                .forEach { urls.add(it + m.downloadUrl) }
        }
        urls.add(m.downloadUrl)
        return urls
    }

    private fun unzip(zipFile: File, dest: File, onExtract: (Int) -> Unit) {
        // The trailing separator stops a sibling such as models/abc2 from passing the prefix check
        // for models/abc.
        val destPath = dest.canonicalPath + File.separator
        ZipInputStream(BufferedInputStream(CountingInputStream(zipFile, onExtract), 8192)).use { zin ->
            var e = zin.nextEntry
            while (e != null) {
                val out = File(dest, e.name)
                // Skip entries that would land outside dest.
                if (out.canonicalPath.startsWith(destPath)) {
                    if (e.isDirectory) out.mkdirs() else {
                        out.parentFile?.mkdirs()
                        // copyTo on the zip stream reads only up to the end of the current entry,
                        // and closeEntry then moves on to the next header.
                        FileOutputStream(out).use { zin.copyTo(it) }
                    }
                }
                zin.closeEntry()
                e = zin.nextEntry
            }
        }
    }

    private fun extractTarBz2(tarFile: File, dest: File, onExtract: (Int) -> Unit) {
        val destPath = dest.canonicalPath + File.separator
        // Layering order matters: the counter sits under the bzip2 decoder, so progress follows
        // compressed bytes read from disk.
        val fis = CountingInputStream(tarFile, onExtract)
        val bz = BZip2CompressorInputStream(fis)
        val tar = TarArchiveInputStream(bz)
        try {
            var entry = tar.nextEntry
            while (entry != null) {
                val out = File(dest, entry.name)
                // Skip entries that would land outside dest.
                if (out.canonicalPath.startsWith(destPath)) {
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        // The tar stream returns end-of-data at the end of each entry, so copyTo
                        // writes only this entry's contents.
                        FileOutputStream(out).use { tar.copyTo(it) }
                    }
                }
                entry = tar.nextEntry
            }
        } finally {
            // Closing runs in finally, so the archive file handle is released even when extraction
            // throws and the caller moves to the next source.
            tar.close()
            bz.close()
        }
    }
}
