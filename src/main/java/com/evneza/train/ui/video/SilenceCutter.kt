/*
 * Cuts a source video down to a list of kept millisecond ranges and writes them back to back into
 * a new MP4. cut uses the first video and first audio track: audio samples are copied as they are,
 * and video is decoded range by range with a fresh decoder and re-encoded to H.264 by one shared
 * encoder. Each range's timestamps are shifted so it starts where the previous range ended.
 * MuxSink holds the muxer's track indices and started flag, starts the muxer once a track exists,
 * and drops writes before that. Separately, the source video track's tkhd matrix is read by
 * walking the MP4 boxes, turned into a rotation hint for the muxer, and written into the output's
 * tkhd after the muxer stops if the output still has an identity matrix there.
 */
package com.evneza.train.ui.video

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import kotlin.math.max

/**
 * 根据保留区间，把原视频里的静默段剪掉，拼接成新的 mp4。
 *
 * 采用“视频重编码 + 音频直接拷贝”混合策略：
 *  - 视频：按区间 seek → MediaCodec 解码 → 重新用 H.264 编码 → 写入 MediaMuxer。
 *  - 音频：原样拷贝压缩包（不解码）。
 *
 * 输出容器为 .mp4，视频为 H.264，音频沿用源格式。
 */
object SilenceCutter {

    /** @param keeps 要保留的区间（毫秒），如 [[0,8000],[13000,25000]] */
    @Throws(IOException::class)
    fun cut(srcPath: String, keeps: List<LongArray>, out: File): Boolean {
        // An empty list returns before any extractor, codec or muxer is created, so nothing is
        // opened or written.
        if (keeps.isEmpty()) return false

        // 源视频的旋转矩阵（来自 MP4 的 tkhd）。必须写进输出，否则横着/反过来播放。
        val srcMatrix = readVideoTkhdMatrix(srcPath)
        // Example: a matrix whose first two entries are 0 and 0x00010000 gives atan2(1, 0) = 90
        // degrees, so rotation is 90.
        val rotation = matrixRotation(srcMatrix)
        Log.i(TAG, "rotation=$rotation src=$srcPath")

        val muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val sink = MuxSink(muxer)
        // Must be set before the encoder reports its format, because onEncoderFormat reads it only
        // once, when it adds the video track.
        sink.rotation = rotation

        // Two extractors on the same file keep separate selected tracks and read positions, so
        // seeking video for a range does not move the audio position.
        val vEx = MediaExtractor()
        val aEx = MediaExtractor()
        var encoder: MediaCodec? = null
        var vTrack = -1
        var aTrack = -1
        var vMime = ""
        var vFormat: MediaFormat? = null
        try {
            vEx.setDataSource(srcPath)
            aEx.setDataSource(srcPath)

            for (i in 0 until vEx.trackCount) {
                val f = vEx.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
                when {
                    // Only the first track of each kind is kept; any later video or audio tracks
                    // are ignored.
                    vTrack < 0 && mime.startsWith("video/") -> { vTrack = i; vMime = mime; vFormat = f }
                    aTrack < 0 && mime.startsWith("audio/") -> aTrack = i
                }
            }
            // With neither track the method returns false; the finally block still releases the
            // muxer and extractors.
            if (vTrack < 0 && aTrack < 0) return false

            // --- 音频：直接复制压缩帧
            if (aTrack >= 0) {
                aEx.selectTrack(aTrack)
                // The audio track is registered before any start, since MediaMuxer accepts new
                // tracks only before it is started.
                sink.addAudio(aEx.getTrackFormat(aTrack))
            }

            // 没有视频轨就只能靠音频启动混合器
            if (vTrack < 0) sink.tryStart()

            // --- 视频重编码管线
            if (vTrack >= 0) {
                vEx.selectTrack(vTrack)
                val fmt = vFormat!!
                val w = fmt.getInteger(MediaFormat.KEY_WIDTH)
                val h = fmt.getInteger(MediaFormat.KEY_HEIGHT)
                val fps = if (fmt.containsKey(MediaFormat.KEY_FRAME_RATE))
                    fmt.getInteger(MediaFormat.KEY_FRAME_RATE) else 30
                // A missing rate falls back to 30, and a reported rate outside 1..120 (for example
                // 0 or 240) is also replaced by 30.
                val safeFps = if (fps in 1..120) fps else 30

                val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                // Stored at once, so the finally below releases it even if configure or start throws.
                encoder = enc
                val color = pickColorFormat(enc)
                // 诊断信息：把编码器能力打到日志
                val colorFormats = enc.codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    .colorFormats.joinToString()
                Log.i(TAG, "src=${w}x$h fps=$fps colorFormats=$colorFormats enc=${enc.name} color=$color")
                // Computed in Long before narrowing. Example: 1920x1080 at 30 fps gives 3,110,400
                // and is raised to 8,000,000; 3840x2160 at 30 fps gives 12,441,600 and is kept.
                val bitrate = (w.toLong() * h * safeFps / 20L).toInt().coerceIn(8_000_000, 20_000_000)
                val encFmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                    setInteger(MediaFormat.KEY_FRAME_RATE, safeFps)
                    // Asks the encoder for a key frame every 2 seconds.
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                    // 用编码器支持的色彩格式
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, color)
                }
                enc.configure(encFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                enc.start()
            }

            // Output timeline position in microseconds. Example: keeps [[0,8000],[13000,25000]]
            // puts the second range at 8,000,000 µs.
            var outPosUs = 0L
            for (r in keeps) {
                val startUs = r[0] * 1000L
                val endUs = r[1] * 1000L

                if (vTrack >= 0) {
                    // 每段独立 decoder
                    val dec = MediaCodec.createDecoderByType(vMime)
                    try {
                        dec.configure(vFormat, null, null, 0)
                        dec.start()
                        // The encoder is shared by all ranges and gets end of stream only in
                        // finishVideo, so its output runs on across range boundaries.
                        transcodeVideoRange(dec, encoder!!, vEx, sink, startUs, endUs, outPosUs)
                    } finally {
                        runCatching { dec.stop() }
                        runCatching { dec.release() }
                    }
                }
                if (aTrack >= 0) {
                    // The muxer starts only after the encoder reports its format. If that has not
                    // happened by the end of a range, that range's audio is not written.
                    if (sink.started) {
                        copyAudioRange(aEx, sink.audioTrack, startUs, endUs, outPosUs, sink)
                    } else {
                        Log.w(TAG, "muxer 尚未启动，跳过音频区间")
                    }
                }
                // Advances by the nominal range length, not by what was actually written, so audio
                // and video of the next range share the same start.
                outPosUs += endUs - startUs
            }

            if (vTrack >= 0) finishVideo(encoder!!, sink)
            // If no track was ever registered this does nothing, and the stop below then throws
            // into the catch that returns false.
            sink.tryStart()
            muxer.stop()
            // 是否真正产出了文件
            val cutOk = out.exists() && out.length() > 0
            // 把原旋转矩阵补写进输出的 tkhd，播放器才会按原样旋转
            if (cutOk && srcMatrix != null && !isIdentityMatrix(srcMatrix)) {
                // Patched only after muxer.stop, when the file is complete and its box layout is
                // final.
                patchOutputRotation(out, srcMatrix)
            }
            return cutOk
        } catch (e: Exception) {
            // Any failure in the pipeline is logged and reported as false; cleanup still runs in
            // the finally block.
            Log.e(TAG, "剪切失败: $srcPath", e)
            return false
        } finally {
            // Each release is wrapped separately, so one failing call (such as stopping an encoder
            // that never started) does not skip the rest.
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
            runCatching { muxer.release() }
            runCatching { vEx.release() }
            runCatching { aEx.release() }
        }
    }

    /**
     * Returns the first supported format from the preference list. If none is listed, or the
     * capability query throws, it returns COLOR_FormatYUV420Flexible.
     */
    private fun pickColorFormat(enc: MediaCodec): Int {
        return try {
            val formats = enc.codecInfo
                .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                .colorFormats
            // 按优先级选第一个受支持的：semi-planar(NV12) > planar(I420) > packed semi-planar > flexible
            val preferred = intArrayOf(
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,       // 21
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,           // 19
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar, // 39
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible          // 0x7F420888
            )
            for (f in preferred) if (f in formats) return f
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
        } catch (e: Exception) {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
        }
    }

    /**
     * 解码 [startUs,endUs] 的视频并重编码写入 [sink]，时间戳重置为 outStartUs 起。
     * seek 落在前一个关键帧，早于 startUs 的样本解码后按数量丢弃。
     */
    private fun transcodeVideoRange(
        dec: MediaCodec, enc: MediaCodec, ex: MediaExtractor, sink: MuxSink,
        startUs: Long, endUs: Long, outStartUs: Long
    ) {
        // Seeking to the previous sync sample gives the decoder a key frame to start from; frames
        // before startUs are decoded only as references.
        ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        val outInfo = MediaCodec.BufferInfo()
        var inputDone = false
        var decodeDone = false
        // 区间起点之前送入的样本数，对应的解码帧要丢弃
        var leadingToDiscard = 0

        while (!decodeDone) {
            if (!inputDone) {
                val inIdx = dec.dequeueInputBuffer(10_000)
                if (inIdx >= 0) {
                    val sampleTime = ex.sampleTime
                    // sampleTime is negative at end of stream. A sample exactly at endUs is left
                    // out: its output time is where the next range starts.
                    if (sampleTime < 0 || sampleTime >= endUs) {
                        dec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        val buf = dec.getInputBuffer(inIdx)!!
                        val sz = ex.readSampleData(buf, 0)
                        if (sz <= 0) {
                            dec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            // Counts samples before the range start. Example: key frame at 12,000
                            // ms, range start 13,000 ms, 30 fps: about 30 samples are counted, and
                            // the first 30 decoded frames are dropped.
                            if (sampleTime < startUs) leadingToDiscard++
                            // 起点前的样本也要入队，解码器才能解出后续帧
                            dec.queueInputBuffer(inIdx, 0, sz, max(0L, outStartUs + sampleTime - startUs), 0)
                            ex.advance()
                        }
                    }
                }
            }

            // A 10 ms wait keeps input feeding and output draining interleaved in one loop.
            val outIdx = dec.dequeueOutputBuffer(outInfo, 10_000)
            if (outIdx >= 0) {
                val isEos = outInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                // Leading frames are counted off in the order the decoder emits them; only frames
                // after that count reach the encoder.
                if (outInfo.size > 0 && leadingToDiscard <= 0) {
                    feedEncoder(enc, dec, outIdx, outInfo, sink)
                } else if (leadingToDiscard > 0) {
                    leadingToDiscard--
                }
                // Released without rendering, since the decoder has no output surface and the
                // pixels were already copied.
                dec.releaseOutputBuffer(outIdx, false)
                if (isEos) decodeDone = true
            }
            // Drained without waiting after each step so encoder output buffers are freed and
            // feedEncoder can get input buffers.
            drainEncoder(enc, sink, false)
        }

        // flush 解码器，写出缓存中的尾帧
        while (true) {
            // Stops on any non-buffer result (try-again or format change) as well as on the
            // end-of-stream flag.
            val outIdx = dec.dequeueOutputBuffer(outInfo, 10_000)
            if (outIdx < 0) break
            val isEos = outInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
            if (outInfo.size > 0 && leadingToDiscard <= 0) {
                feedEncoder(enc, dec, outIdx, outInfo, sink)
            } else if (leadingToDiscard > 0) {
                leadingToDiscard--
            }
            dec.releaseOutputBuffer(outIdx, false)
            if (isEos) break
            drainEncoder(enc, sink, false)
        }
        drainEncoder(enc, sink, false)
    }

    /** 把解码出的 YUV 帧拷进编码器输入缓冲（pts 已由调用方对齐），并投喂。 */
    private fun feedEncoder(
        enc: MediaCodec, dec: MediaCodec, decOutIdx: Int,
        info: MediaCodec.BufferInfo, sink: MuxSink
    ) {
        // Waits for a free encoder input buffer, draining encoder output meanwhile so the encoder
        // can release one.
        var encInIdx = enc.dequeueInputBuffer(20_000)
        while (encInIdx < 0) {
            drainEncoder(enc, sink, false)
            encInIdx = enc.dequeueInputBuffer(20_000)
        }
        // Decoder and encoder may lay out YUV differently (planar, semi-planar, padded rows), so the
        // frame is copied plane by plane through their Image views, each with its own strides.
        val src = dec.getOutputImage(decOutIdx) ?: return
        val dst = enc.getInputImage(encInIdx) ?: return
        val w = minOf(src.width, dst.width); val h = minOf(src.height, dst.height)
        for (p in 0 until 3) {
            val s = src.planes[p]; val d = dst.planes[p]
            // Planes 1 and 2 are 4:2:0 chroma at half width and half height. Example: 1920x1080
            // copies 960x540 samples per chroma plane.
            val sub = if (p == 0) 1 else 2
            for (y in 0 until h / sub) for (x in 0 until w / sub)
                // Copies one byte per sample at absolute indices, so a pixelStride of 2
                // (interleaved chroma) and padded rows are both handled.
                d.buffer.put(y * d.rowStride + x * d.pixelStride, s.buffer.get(y * s.rowStride + x * s.pixelStride))
        }
        // The declared size is a full 4:2:0 frame, for example 1920*1080*3/2 = 3,110,400 bytes;
        // the time is the decoder's output time, already shifted in transcodeVideoRange.
        enc.queueInputBuffer(encInIdx, 0, dst.width * dst.height * 3 / 2, info.presentationTimeUs, 0)
    }

    /** 排空编码器输出到 sink。 */
    private fun drainEncoder(enc: MediaCodec, sink: MuxSink, endOfStream: Boolean) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            // The final drain waits until the encoder's end of stream; other drains return at once.
            val outIdx = enc.dequeueOutputBuffer(info, if (endOfStream) 10_000 else 0)
            when {
                // Without endOfStream a try-again ends the drain; in the final drain the loop
                // keeps polling until a buffer with the end-of-stream flag arrives.
                outIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream) break
                outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The first format change registers the video track and may start the muxer;
                    // later changes are ignored by onEncoderFormat.
                    sink.onEncoderFormat(enc.outputFormat)
                }
                outIdx >= 0 -> {
                    val out = enc.getOutputBuffer(outIdx)
                    if (out != null && info.size > 0) {
                        out.position(0); out.limit(info.size)
                        // Before the muxer starts, sink.write drops the sample.
                        sink.write(sink.videoTrack, out, info)
                    }
                    enc.releaseOutputBuffer(outIdx, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
                else -> break
            }
        }
    }

    /** 视频轨结束：送入编码器 EOS 并把剩余数据排空。 */
    private fun finishVideo(enc: MediaCodec, sink: MuxSink) {
        drainEncoder(enc, sink, false)
        // End of stream waits for a free input buffer, draining meanwhile; only once it is queued
        // does the final drain wait for the encoder's end of stream.
        val eos = runCatching {
            // Retries until an input buffer is free, draining each time so the encoder can make
            // room.
            var idx = enc.dequeueInputBuffer(10_000)
            while (idx < 0) { drainEncoder(enc, sink, false); idx = enc.dequeueInputBuffer(10_000) }
            enc.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
        // If queuing end of stream failed, the last drain does not wait, so the loop cannot block
        // on an end of stream that was never sent.
        drainEncoder(enc, sink, eos.isSuccess)
    }

    /** 音频轨按区间直接拷贝压缩帧；时间戳对齐到 outStartUs 起。 */
    private fun copyAudioRange(
        ex: MediaExtractor, outTrack: Int,
        startUs: Long, endUs: Long, outStartUs: Long, sink: MuxSink
    ) {
        // Seeks to the previous sync sample; samples before startUs are then skipped below, not
        // written.
        ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        val info = MediaCodec.BufferInfo()
        // One reusable buffer per range; each sample is read into it from position 0 before
        // writing.
        val buf = ByteBuffer.allocate(2 * 1024 * 1024)
        while (true) {
            val sampleTime = ex.sampleTime
            // A negative time means the track has ended; a sample at or after endUs belongs to the
            // next range.
            if (sampleTime < 0 || sampleTime >= endUs) break
            if (sampleTime < startUs) { ex.advance(); continue }
            val sz = ex.readSampleData(buf, 0)
            if (sz <= 0) break
            // Example: outStart 8,000,000, start 13,000,000, sample 13,021,333 gives 8,021,333;
            // the extractor's sync flag is passed on as a key-frame flag.
            info.set(0, sz, outStartUs + (sampleTime - startUs), if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            buf.position(0); buf.limit(sz)
            sink.write(outTrack, buf, info)
            ex.advance()
        }
    }

    // ====== 旋转矩阵（手机竖屏视频靠它旋正）======

    /** 从源 mp4 读取【视频轨】tkhd 的 3x3 矩阵（36 字节）。 */
    private fun readVideoTkhdMatrix(path: String): ByteArray? {
        return try {
            // Any read or parse error gives null, which the caller treats as no rotation.
            RandomAccessFile(path, "r").use { raf -> findVideoTkhdMatrix(raf, 0, raf.length()) }
        } catch (e: Exception) { null }
    }

    // 32 位无符号整数（避免 Int 变负数）
    private fun u32(raf: RandomAccessFile): Long = raf.readInt().toLong() and 0xFFFFFFFFL

    /**
     * Walks box headers within [start, end), descending into the listed box types, and returns the
     * matrix of the first tkhd whose width and height are both nonzero.
     */
    private fun findVideoTkhdMatrix(raf: RandomAccessFile, start: Long, end: Long): ByteArray? {
        var pos = start
        while (pos + 8 <= end) {
            raf.seek(pos)
            // Box size counts the header. A value of 1 means a 64-bit size follows, making the
            // header 16 bytes.
            var size = u32(raf)
            val type = ByteArray(4).also { raf.readFully(it) }.toString(Charsets.ISO_8859_1)
            var hdr = 8L
            if (size == 1L) { size = raf.readLong(); hdr = 16 }
            // A size of 0 or under 8, or a box running past its parent, stops the scan at this
            // level.
            if (size < 8 || pos + size > end) break
            val body = pos + hdr
            val bodyEnd = pos + size
            when (type) {
                "moov", "trak", "mdia", "minf", "stbl", "stsd" ->
                    findVideoTkhdMatrix(raf, body, bodyEnd)?.let { return it }
                "meta", "udta", "edts", "dinf" ->
                    findVideoTkhdMatrix(raf, body, bodyEnd)?.let { return it }
                "tkhd" -> {
                    raf.seek(body)
                    val ver = raf.read()
                    // After 4 bytes of version and flags, a version 1 header has 64-bit times and
                    // duration, putting the matrix at 52 instead of 40.
                    val matOff = body + (if (ver == 1) 52L else 40L)
                    // Width and height follow the 36-byte matrix as 16.16 fixed point; the shift
                    // keeps the integer part.
                    raf.seek(matOff + 9 * 4)
                    val w = (u32(raf) shr 16).toInt()
                    val h = (u32(raf) shr 16).toInt()
                    // A tkhd with zero width or height is skipped and the scan goes on to the next
                    // box.
                    if (w > 0 && h > 0) {
                        raf.seek(matOff)
                        return ByteArray(36).also { raf.readFully(it) }
                    }
                }
            }
            // Jumps to the next sibling box using the declared size.
            pos += size
        }
        return null
    }

    /**
     * Reads a big-endian signed 32-bit value, the byte order MP4 uses.
     */
    private fun readI32(mat: ByteArray, off: Int): Int =
        ((mat[off].toInt() and 0xFF) shl 24) or ((mat[off + 1].toInt() and 0xFF) shl 16) or
                ((mat[off + 2].toInt() and 0xFF) shl 8) or (mat[off + 3].toInt() and 0xFF)

    /** 看起来像单位矩阵（或空）就视为无需旋转。 */
    private fun isIdentityMatrix(mat: ByteArray?): Boolean {
        // A null or short array counts as identity, so it means no rotation.
        if (mat == null || mat.size < 36) return true
        // Checks the first eight 32-bit entries against identity (1.0 on the diagonal is
        // 0x00010000); the ninth entry is not compared.
        return readI32(mat, 0) == 0x00010000 && readI32(mat, 4) == 0 && readI32(mat, 8) == 0 &&
               readI32(mat, 12) == 0 && readI32(mat, 16) == 0x00010000 && readI32(mat, 20) == 0 &&
               readI32(mat, 24) == 0 && readI32(mat, 28) == 0
    }

    /** 旋转角 0/90/180/270，写入编码输出格式的 rotation-degrees。 */
    private fun matrixRotation(mat: ByteArray?): Int {
        if (mat == null || isIdentityMatrix(mat)) return 0
        return try {
            val a = readI32(mat, 0) / 65536.0
            val b = readI32(mat, 4) / 65536.0
            // Rounds to the nearest multiple of 90 and maps it into 0..359. Example: a = 0, b = -1
            // gives -90, which becomes 270.
            val deg = Math.round(Math.toDegrees(Math.atan2(b, a)) / 90.0).toInt() * 90
            ((deg % 360) + 360) % 360
        } catch (_: Exception) { 0 }
    }

    /** 在输出 mp4 的视频轨 tkhd 里写入旋转矩阵，把画面“掰正”。 */
    private fun patchOutputRotation(out: File, srcMatrix: ByteArray) {
        try {
            // The output is opened read-write and patched in place; its size does not change.
            RandomAccessFile(out, "rw").use { raf -> patchTkhdMatrix(raf, 0, raf.length(), srcMatrix) }
        } catch (e: Exception) {
            // A failed patch is only logged; cut still returns its earlier result and the muxed
            // file is left as written.
            Log.w(TAG, "patch rotation failed: ${e.message}")
        }
    }

    /**
     * Uses the same box walk as findVideoTkhdMatrix and returns true once the first tkhd with
     * nonzero size is handled, whether or not it was changed.
     */
    private fun patchTkhdMatrix(raf: RandomAccessFile, start: Long, end: Long, srcMatrix: ByteArray): Boolean {
        var pos = start
        while (pos + 8 <= end) {
            raf.seek(pos)
            var size = u32(raf)
            val type = ByteArray(4).also { raf.readFully(it) }.toString(Charsets.ISO_8859_1)
            var hdr = 8L
            if (size == 1L) { size = raf.readLong(); hdr = 16 }
            if (size < 8 || pos + size > end) break
            val body = pos + hdr
            val bodyEnd = pos + size
            when (type) {
                "moov", "trak", "mdia", "minf", "stbl", "stsd" ->
                    if (patchTkhdMatrix(raf, body, bodyEnd, srcMatrix)) return true
                "meta", "udta", "edts", "dinf" ->
                    if (patchTkhdMatrix(raf, body, bodyEnd, srcMatrix)) return true
                "tkhd" -> {
                    raf.seek(body)
                    val ver = raf.read()
                    val matOff = body + (if (ver == 1) 52L else 40L)
                    raf.seek(matOff + 9 * 4)
                    val w = (u32(raf) shr 16).toInt()
                    val h = (u32(raf) shr 16).toInt()
                    if (w > 0 && h > 0) {
                        // 仅当输出矩阵仍为单位矩阵时写入原矩阵
                        raf.seek(matOff)
                        val cur = ByteArray(36).also { raf.readFully(it) }
                        // A matrix the muxer already wrote from KEY_ROTATION is kept; only an
                        // identity matrix is replaced.
                        if (isIdentityMatrix(cur)) {
                            raf.seek(matOff)
                            // Overwrites the 36 matrix bytes in place with the source's bytes.
                            raf.write(srcMatrix)
                            Log.i(TAG, "patched tkhd rotation matrix")
                        }
                        return true
                    }
                }
            }
            pos += size
        }
        return false
    }

    /** 封装 MediaMuxer 的加轨、启动与写入；任一轨就绪即可 start，未启动时写入被忽略。 */
    private class MuxSink(val muxer: MediaMuxer) {
        /**
         * Index from MediaMuxer.addTrack, or -1 while no audio track is registered.
         */
        var audioTrack = -1
        var videoTrack = -1
        /**
         * Set once the muxer has started; write and cut check it before passing samples on.
         */
        var started = false
        var rotation = 0

        fun addAudio(fmt: MediaFormat): Int {
            audioTrack = muxer.addTrack(fmt)
            return audioTrack
        }

        fun onEncoderFormat(fmt: MediaFormat) {
            // Only the first encoder format registers a track; later calls return at once.
            if (videoTrack >= 0) return
            // The rotation hint goes on the format before addTrack, since the muxer reads track
            // settings only when the track is added.
            if (rotation != 0) fmt.setInteger(MediaFormat.KEY_ROTATION, rotation)
            videoTrack = muxer.addTrack(fmt)
            tryStart()
        }

        fun tryStart() {
            // Starts as soon as any track exists. Audio is registered first, so when video is
            // present the start waits for the encoder format and both tracks are included.
            if (!started && (audioTrack >= 0 || videoTrack >= 0)) {
                muxer.start()
                started = true
            }
        }

        fun write(track: Int, buf: ByteBuffer, info: MediaCodec.BufferInfo) {
            // Samples written before start, or to a track index of -1, are dropped without error.
            if (started && track >= 0) muxer.writeSampleData(track, buf, info)
        }
    }

    /**
     * Log tag for all messages from this cutter.
     */
    private const val TAG = "SilenceCutter"
}
