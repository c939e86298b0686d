/*
 * Turns a share link into a playable video address and can then save that video into the app
 * cache. extract hands the work to a single background thread. That thread follows one redirect
 * hop, then builds a WebView on the main thread that loads the page and, 3 seconds after loading,
 * runs an injected script that looks for the address in several places. The worker blocks on a
 * shared lock for up to 20 seconds while the WebView callbacks fill in result or error and notify
 * it. It then destroys the WebView and posts onResult or onError to the main thread. downloadVideo
 * is separate: it streams a URL into a file on the caller's thread and posts percent progress.
 */
package com.evneza.train.link

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 抖音视频提取器
 * 
 * 用 WebView 打开视频页面，
 * 执行注入的 JavaScript 从页面源码中提取视频地址。
 */
object DouyinExtractor {

    private val TAG = "DouyinExtractor"
    /**
     * A single thread means concurrent extract calls are queued, and each can hold the thread for
     * up to 20 seconds while it waits.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * WebView must be created and driven on the main thread, and every caller callback is
     * delivered through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * When desc is not blank, title holds its first 40 characters, so the two fields overlap.
     */
    data class ExtractResult(
        val videoUrl: String,       // 视频URL
        val description: String,    // 文案
        val title: String,          // 标题
        val coverUrl: String = ""   // 封面图
    )

    /**
     * 提取抖音视频（后台线程）
     */
    fun extract(
        context: Context,
        url: String,
        onProgress: (String) -> Unit,
        onResult: (ExtractResult) -> Unit,
        onError: (String) -> Unit
    ) {
        // extract returns at once, and all outcomes arrive later through the callbacks.
        executor.execute {
            try {
                // 先尝试跟随重定向，获取真实视频页面地址
                val videoPageUrl = resolveShortLink(url)
                Log.i(TAG, "短链接重定向: $url → $videoPageUrl")

                // 用 WebView 加载页面并提取
                mainHandler.post { onProgress("正在加载视频页面...") }
                
                // This call blocks the executor thread until the page reports back or the wait
                // times out.
                extractViaWebView(
                    context, videoPageUrl ?: url,
                    onProgress, onResult, onError
                )
            } catch (e: Exception) {
                Log.e(TAG, "提取失败", e)
                mainHandler.post { onError("提取失败: ${e.message}") }
            }
        }
    }

    /**
     * 跟随短链接重定向到真实页面
     */
    private fun resolveShortLink(url: String): String? {
        // Only these two host substrings count as short links. Any other URL is returned without
        // touching the network.
        if (!url.contains("v.douyin.com") && !url.contains("v.kuaishou.com")) {
            return url // 不是短链接，直接返回
        }
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            // With redirects off, the Location header of the first response is read directly, so
            // only one hop is followed. A response that is not a redirect has no Location, and the
            // original URL is kept.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.setRequestProperty("User-Agent", 
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            conn.connect()
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            location ?: url
        } catch (e: Exception) {
            // Network failures fall back to the original URL, so the WebView still attempts to
            // load it.
            url
        }
    }

    /**
     * 核心：WebView 加载页面，执行 JS 提取视频地址
     */
    private fun extractViaWebView(
        context: Context,
        url: String,
        onProgress: (String) -> Unit,
        onResult: (ExtractResult) -> Unit,
        onError: (String) -> Unit
    ) {
        // 这个必须在 handler 外部声明
        var result: ExtractResult? = null
        // result, error and page are written by main-thread or bridge callbacks and read by the
        // waiting worker once the wait on lock ends.
        var error: String? = null
        var page: WebView? = null
        val lock = Object()

        // Posting only queues the setup. The worker goes straight on to the wait below while the
        // WebView is built and loads.
        mainHandler.post {
            // The application context keeps the WebView from holding on to an Activity.
            val webView = WebView(context.applicationContext)
            page = webView
            
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.userAgentString = 
                "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

            // JavaScript on the page can call NativeBridge.onData. That call runs on a WebView
            // background thread, and every path through it notifies the waiting worker.
            webView.addJavascriptInterface(object {
                @JavascriptInterface
                fun onData(dataJson: String) {
                    Log.i(TAG, "JS 回调: ${dataJson.take(200)}")
                    try {
                        val json = org.json.JSONObject(dataJson)
                        val desc = json.optString("desc", "")
                        // Example: with desc "" and no title key, title becomes the fallback text.
                        // With desc set, the ExtractResult below uses desc.take(40) instead.
                        val title = json.optString("title", if (desc.isNotBlank()) desc.take(40) else "视频文案")
                        val videoUrl = json.optString("videoUrl", "")
                        if (videoUrl.isNotBlank()) {
                            result = ExtractResult(videoUrl, desc, if (desc.isNotBlank()) desc.take(40) else title)
                        } else {
                            error = json.optString("error", "未找到视频地址")
                        }
                    } catch (e: Exception) {
                        error = "解析失败: ${e.message}"
                    }
                    synchronized(lock) { lock.notify() }
                }
            }, "NativeBridge")

            webView.webViewClient = object : WebViewClient() {
                // This can fire more than once per load, and each call schedules its own delayed
                // extraction run.
                override fun onPageFinished(view: WebView, url: String) {
                    Log.i(TAG, "页面加载完成: $url")
                    onProgress("页面加载完成，正在提取数据...")
                    
                    // 延迟执行 JS，等待页面渲染
                    view.postDelayed({
                        try {
                            val js = buildExtractJs()
                            view.evaluateJavascript(js) { rawResult ->
                                if (rawResult != null && rawResult != "null" && rawResult.length > 10) {
                                    try {
                                        val jsonStr = rawResult
                                            .trim('"')
                                            .replace("\\\"", "\"")
                                            .replace("\\\\", "\\")
                                        val rjson = org.json.JSONObject(jsonStr)
                                        val vUrl = rjson.optString("videoUrl", "")
                                        val d = rjson.optString("desc", "")
                                        val t = rjson.optString("title", "")
                                        // 没有视频地址或解析失败时不唤醒，等待超时
                                        if (vUrl.isBlank()) return@evaluateJavascript
                                        result = ExtractResult(vUrl, d, if (d.isNotBlank()) d.take(40) else t.take(40))
                                    } catch (e: Exception) {
                                        return@evaluateJavascript
                                    }
                                }
                                // This is reached on success and also when rawResult is null or
                                // short. In the second case neither result nor error is set, so
                                // the caller receives the timeout message.
                                synchronized(lock) { lock.notify() }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "JS 执行异常", e)
                            error = "JS 执行异常: ${e.message}"
                            synchronized(lock) { lock.notify() }
                        }
                    }, 3000)
                }

                // This older integer-code overload sets error and wakes the worker right away
                // instead of letting it time out.
                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    Log.e(TAG, "WebView 错误: $errorCode $description")
                    error = "页面加载失败: $description"
                    synchronized(lock) { lock.notify() }
                }
            }

            webView.loadUrl(url)
        }

        // 等待 JS 回调
        synchronized(lock) {
            // The wait ends on the first notify or after 20 seconds, whichever comes first. An
            // interrupt is swallowed and treated like a timeout.
            try { lock.wait(20000) } catch (_: InterruptedException) {}
        }
        // The page, its renderer and the bridge are torn down once the wait is over.
        mainHandler.post { page?.destroy() }

        // 回主线程
        val r = result
        // A set result wins even when an error was also recorded by an earlier callback.
        if (r != null) {
            mainHandler.post { onResult(r) }
        } else {
            // With no result and no error, the message asks the user to check that the link is
            // valid.
            mainHandler.post { onError(error ?: "提取超时，请确认链接有效") }
        }
    }

    /**
     * JavaScript 代码：从页面中提取视频信息
     */
    private fun buildExtractJs(): String {
        // The script tries three sources in order and returns the first hit: RENDER_DATA, searched
        // recursively to depth 10 for a non-empty playAddr; then the first video element whose src
        // starts with http; then JSON-LD video.contentUrl. Failing all three, it returns an error
        // object that has no videoUrl.
        return """
(function() {
  try {
    // 方法1: RENDER_DATA (最常用)
    var el = document.getElementById('RENDER_DATA');
    if (el) {
      var raw = decodeURIComponent(el.innerText);
      var data = JSON.parse(raw);
      var video = null;
      
      // 遍历找视频数据
      function findVideo(obj, depth) {
        if (!obj || typeof obj !== 'object' || depth > 10) return null;
        if (obj.playAddr && obj.playAddr.length > 0) return obj;
        if (obj.video && obj.video.playAddr && obj.video.playAddr.length > 0) return obj.video;
        for (var key in obj) {
          var r = findVideo(obj[key], depth + 1);
          if (r) return r;
        }
        return null;
      }
      video = findVideo(data, 0);
      
      if (video) {
        var addr = video.playAddr;
        var urlList = video.playAddr[0].src ? 
          (Array.isArray(video.playAddr[0].url_list) ? video.playAddr[0].url_list : video.playAddr[0].src) : 
          video.playAddr[0];
        // 找到最高清的 URL
        var bestUrl = '';
        if (Array.isArray(urlList)) {
          for (var u of urlList) { if (u.indexOf('http') === 0) { bestUrl = u; break; } }
        } else if (typeof urlList === 'string') {
          bestUrl = urlList;
        }
        
        return JSON.stringify({
          videoUrl: bestUrl,
          desc: video.desc || '',
          title: (video.desc || '').substring(0, 40)
        });
      }
    }
  } catch(e) {}

  // 方法2: video 标签
  try {
    var v = document.querySelector('video');
    if (v && v.src && v.src.indexOf('http') === 0) {
      return JSON.stringify({
        videoUrl: v.src,
        desc: document.title || '',
        title: (document.title || '').substring(0, 40)
      });
    }
  } catch(e) {}

  // 方法3: 页面源码中的 JSON-LD
  try {
    var scripts = document.querySelectorAll('script[type="application/ld+json"]');
    for (var s of scripts) {
      var d = JSON.parse(s.innerText);
      if (d.video && d.video.contentUrl) {
        return JSON.stringify({
          videoUrl: d.video.contentUrl,
          desc: d.description || '',
          title: d.name || document.title
        });
      }
    }
  } catch(e) {}

  return JSON.stringify({error:'no_video_found', title: document.title});
})();
        """.trimIndent()
    }

    /**
     * 下载视频到本地缓存
     */
    fun downloadVideo(context: Context, videoUrl: String, onProgress: (Int) -> Unit): File? {
        return try {
            // The timestamp gives each download its own file. Nothing here removes a successful
            // file, so the caller owns it.
            val outFile = File(context.cacheDir, "douyin_video_${System.currentTimeMillis()}.mp4")
            // The network I/O runs on the calling thread, so this must not be called from the main
            // thread.
            val conn = (URL(videoUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 60000
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36")
                connect()
            }
            // contentLength is -1 when the server sends no length, and then no progress is posted.
            val total = conn.contentLength.toLong()
            val input = conn.inputStream
            val output = FileOutputStream(outFile)
            val buffer = ByteArray(8192)
            var downloaded = 0L
            var bytes: Int
            while (input.read(buffer).also { bytes = it } != -1) {
                output.write(buffer, 0, bytes)
                downloaded += bytes
                if (total > 0) {
                    // One post is made per 8 KiB read. Example: 524288 of 2097152 bytes gives 25.
                    val p = ((downloaded * 100) / total).toInt()
                    mainHandler.post { onProgress(p) }
                }
            }
            output.close()
            input.close()
            conn.disconnect()
            // A file of 100 KiB (102400 bytes) or less counts as a failed download: it is deleted
            // and null is returned.
            if (outFile.length() > 100 * 1024) outFile else { outFile.delete(); null }
        } catch (e: Exception) {
            Log.e(TAG, "下载视频失败", e)
            // Any failure, from connecting through writing, yields null.
            null
        }
    }
}
