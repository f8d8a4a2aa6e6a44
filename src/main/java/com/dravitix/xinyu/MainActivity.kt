package com.dravitix.xinyu

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Hosts the app's page in a WebView loaded from a loopback AssetServer,
 * exposes the "QHNative" JavaScript bridge (dialing, media permissions,
 * native recording, native AI streams) and answers WebView permission
 * requests (camera/microphone) for the app's own origin.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private var server: AssetServer? = null

    // mirror of the page's sheet-open state (reported over the bridge) so the
    // back key can close the sheet
    private var sheetOpen = false
    private var lastBackTime = 0L

    // ---- <input type=file> → native file picker ---------------------------
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private val FILE_CHOOSER_RC = 2001

    // ---- native AI streams -------------------------------------------------
    // Requests run on native threads keyed by the page's request id; chunks
    // are pushed back to the page via JS calls and can be aborted by id.
    private val aiThreads = java.util.concurrent.ConcurrentHashMap<String, Thread>()
    private val aiConns = java.util.concurrent.ConcurrentHashMap<String, java.net.HttpURLConnection>()

    // ---- native media recording (audio) ------------------------------------
    // MediaRecorder → .m4a in the app cache; live amplitude is polled natively
    // and pushed to the page.
    private var mediaRec: android.media.MediaRecorder? = null
    private var mediaFile: File? = null
    private var mediaDir: File? = null
    private var mediaAmpThread: Thread? = null
    private var permWaitCb: String? = null
    private var mediaPeak = 0
    private var mediaStartAt = 0L

    /** Call QH.media.<fn> in the page with a string argument (escaped via JSONObject.quote). */
    private fun emitJsStr(fn: String, s: String) {
        if (isFinishing || isDestroyed) return
        val js = "(function(){try{var f=window.QH&&QH.media&&QH.media.$fn;" +
            "if(typeof f==='function')f(${org.json.JSONObject.quote(s)});}catch(e){}})()"
        webView.post { try { webView.evaluateJavascript(js, null) } catch (e: Exception) {} }
    }

    private fun emitJsNumber(fn: String, n: Int) {
        if (isFinishing || isDestroyed) return
        val js = "(function(){try{var f=window.QH&&QH.media&&QH.media.$fn;" +
            "if(typeof f==='function')f($n);}catch(e){}})()"
        webView.post { try { webView.evaluateJavascript(js, null) } catch (e: Exception) {} }
    }

    /** Resolve a pending ensureMedia() callback in page JS. */
    private fun emitPerm(cbId: String, granted: Boolean, msg: String) {
        if (isFinishing || isDestroyed) return
        val js = "(function(){try{var f=window.QH&&QH.media&&QH.media._perm;" +
            "if(typeof f==='function')f(${org.json.JSONObject.quote(cbId)},$granted," +
            "${org.json.JSONObject.quote(msg)});}catch(e){}})()"
        webView.post { try { webView.evaluateJavascript(js, null) } catch (e: Exception) {} }
    }

    /** Push a native-recorder event ({t:start|done|error,…}) to the page. */
    private fun emitRec(obj: org.json.JSONObject) {
        emitJsStr("_recEvent", obj.toString())
    }

    /**
     * Start native audio recording into a cache .m4a. Called on the UI thread
     * (recStart dispatches to UI). Needs RECORD_AUDIO already granted. Video
     * is rejected with an error event. An 80ms amplitude poller pushes the
     * level to the page and tracks the peak.
     */
    private fun startNativeRec(kind: String, metaJson: String) {
        if (mediaRec != null) return // already recording
        if (kind.startsWith("video")) {
            // video recording is not supported natively
            emitRec(org.json.JSONObject()
                .put("t", "error").put("error", "native-video-unsupported"))
            return
        }
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            emitRec(org.json.JSONObject().put("t", "error").put("error", "permission"))
            return
        }
        val meta = try { org.json.JSONObject(metaJson) } catch (e: Exception) { org.json.JSONObject() }
        try {
            val dir = mediaDir ?: File(cacheDir, "media").apply { mkdirs() }.also { mediaDir = it }
            val file = File(dir, "rec_${System.currentTimeMillis()}.m4a")
            val rec = android.media.MediaRecorder().apply {
                setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
                setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(96000)
                setAudioSamplingRate(44100)
                setAudioChannels(1)
                setOutputFile(file.absolutePath)
                try {
                    prepare()
                    start()
                } catch (e: Exception) {
                    release()
                    throw e
                }
            }
            mediaRec = rec
            mediaFile = file
            mediaPeak = 0
            mediaStartAt = System.currentTimeMillis()
            emitRec(org.json.JSONObject().put("t", "start"))
            // amplitude poller → page level + peak
            val t = Thread {
                while (mediaRec === rec) {
                    val amp = try { rec.maxAmplitude } catch (e: Exception) { 0 }
                    if (amp > mediaPeak) mediaPeak = amp
                    emitJsNumber("_level", amp)
                    try { Thread.sleep(80) } catch (e: InterruptedException) { break }
                }
            }
            t.start()
            mediaAmpThread = t
        } catch (e: Exception) {
            mediaRec = null
            mediaFile = null
            emitRec(org.json.JSONObject().put("t", "error")
                .put("error", e.message ?: "start-failed"))
        }
    }

    /** Stop the native recorder and push the result (done) to the page. */
    private fun stopNativeRec() {
        val rec = mediaRec ?: return
        mediaRec = null
        mediaAmpThread = null
        try { rec.stop() } catch (e: Exception) {}
        try { rec.release() } catch (e: Exception) {}
        val file = mediaFile
        mediaFile = null
        val ms = System.currentTimeMillis() - mediaStartAt
        if (file == null || !file.exists() || file.length() <= 0L) {
            emitRec(org.json.JSONObject().put("t", "done").put("ok", false)
                .put("error", "empty").put("ms", ms).put("level", mediaPeak))
            return
        }
        emitRec(org.json.JSONObject().put("t", "done").put("ok", true)
            .put("name", file.name).put("mime", "audio/mp4")
            .put("size", file.length()).put("ms", ms).put("level", mediaPeak))
    }

    // ---- AI stream helpers (native SSE parsing) ---------------------------
    /** Provider error body → short user-friendly tail (best-effort, never throws). */
    private fun apiErrorTail(errText: String): String {
        return if (errText.isBlank()) "" else try {
            val j = org.json.JSONObject(errText)
            val m = j.optJSONObject("error")?.optString("message").orEmpty().ifEmpty { j.optString("message") }
            if (m.isNotEmpty()) " · $m" else ""
        } catch (e: Exception) { " · ${errText.trim().take(120)}" }
    }

    /** delta.content out of one SSE data payload (OpenAI-compatible chunks). */
    private fun sseDelta(data: String): String {
        return try {
            val j = org.json.JSONObject(data)
            j.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")
                ?.optString("content").orEmpty()
        } catch (e: Exception) { "" }
    }

    /** Full-text fallback when a "streaming" request came back as plain JSON. */
    private fun nonStreamText(raw: String): String {
        return try {
            val j = org.json.JSONObject(raw)
            j.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")
                ?.optString("content").orEmpty()
        } catch (e: Exception) { "" }
    }

    /** Deliver one AI stream event back to page JS (escaped exactly once). */
    private fun emitAi(func: String, id: String, text: String) {
        if (isFinishing || isDestroyed) return
        val js = "(function(){try{var q=window.QH&&QH.ai&&QH.ai.$func;" +
            "if(typeof q==='function')q(${org.json.JSONObject.quote(id)}," +
            "${org.json.JSONObject.quote(text)});}catch(e){}})()"
        webView.post { try { webView.evaluateJavascript(js, null) } catch (e: Exception) {} }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webview)

        WebView.setWebContentsDebuggingEnabled(true) // chrome://inspect debugging
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // no file:// or content:// access from the page
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_NO_CACHE
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
        }
        webView.webViewClient = object : WebViewClient() {
            // Schemes the WebView handles itself are loaded in place; anything
            // else (tel:, mailto:, …) is handed to an external app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
                request?.url?.toString()?.let { handleExternalUrl(it) } ?: false

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
                url?.let { handleExternalUrl(it) } ?: false
        }
        webView.addJavascriptInterface(PageBridge(), "QHNative")
        webView.webChromeClient = object : WebChromeClient() {
            // Grant camera/microphone only to the app's own origin (the
            // loopback AssetServer host); deny everything else.
            override fun onPermissionRequest(request: PermissionRequest?) {
                request ?: return
                runOnUiThread {
                    val host = try { request.origin?.host } catch (e: Exception) { null }
                    val own = host.isNullOrEmpty() || host == "127.0.0.1" || host == "localhost"
                    if (own) request.grant(request.resources) else request.deny()
                    Log.d("QH-Web", "onPermissionRequest host=$host grant=$own")
                }
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    Log.d("QH-Web", "${it.message()} (${it.sourceId()}:${it.lineNumber()})")
                }
                return true
            }

            // ---- file picker -------------------------------------------
            // Always resolve the previous callback first.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                val intent = fileChooserParams?.createIntent()
                    ?: Intent(Intent.ACTION_GET_CONTENT).apply { type = "*/*" }
                return try {
                    startActivityForResult(intent, FILE_CHOOSER_RC)
                    true
                } catch (e: Exception) {
                    fileChooserCallback = null
                    Toast.makeText(this@MainActivity, "无法打开文件选择", Toast.LENGTH_SHORT).show()
                    false
                }
            }
        }

        // Ask for camera + microphone up front if not yet granted.
        val needed = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val missing = needed.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing, CAMERA_PERMISSION)
        }

        val mediaDir = File(cacheDir, "media").apply { if (!exists()) mkdirs() }
        this.mediaDir = mediaDir
        server = AssetServer(assets, PORT, mediaDir) { u -> runOnUiThread { webView.loadUrl(u) } }.apply { start() }
    }

    /**
     * false = let the WebView load it (http/https pages of the app's own
     * loopback origin plus what it renders itself:
     * data/blob/file/content/about/javascript); other http/https pages and
     * any other scheme are handed to an external app (tel: → dialer) and
     * consumed.
     */
    private fun handleExternalUrl(url: String): Boolean {
        val scheme = url.substringBefore(':').lowercase()
        if (scheme == "http" || scheme == "https") {
            val host = try { Uri.parse(url).host } catch (e: Exception) { null }
            if (host == "127.0.0.1" || host == "localhost") return false
        }
        return when (scheme) {
            "data", "blob", "about", "javascript",
            "file", "content" -> false
            else -> {
                try {
                    startActivity(
                        if (scheme == "tel") Intent(Intent.ACTION_DIAL, Uri.parse(url))
                        else Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    )
                } catch (_: Exception) {
                    Toast.makeText(this, "没有找到可以处理该操作的应用", Toast.LENGTH_SHORT).show()
                }
                true
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MEDIA_PERMISSION) {
            val cb = permWaitCb
            permWaitCb = null
            if (cb.isNullOrEmpty()) return
            val granted = permissions.isNotEmpty() && permissions.all {
                ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
            }
            emitPerm(cb, granted, if (granted) "" else "系统未授予麦克风/摄像头权限，请在手机设置里手动开启")
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_RC) {
            val cb = fileChooserCallback ?: return
            fileChooserCallback = null
            val uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            cb.onReceiveValue(uris ?: emptyArray())
        }
    }

    // Back: WebView history first, then an open sheet, then double-press to exit.
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (webView.canGoBack()) { webView.goBack(); return }
        if (sheetOpen) {
            sheetOpen = false
            webView.evaluateJavascript("(function(){try{QH.ui.closeSheet()}catch(e){}})()", null)
            return
        }
        val now = System.currentTimeMillis()
        if (now - lastBackTime > EXIT_INTERVAL) {
            lastBackTime = now
            Toast.makeText(this, "再按一次退出软件", Toast.LENGTH_SHORT).show()
        } else {
            // second press within the window quits
            lastBackTime = 0L
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // stop in-flight AI streams
        aiThreads.values.forEach { it.interrupt() }
        aiThreads.clear()
        aiConns.values.forEach { try { it.disconnect() } catch (e: Exception) {} }
        aiConns.clear()
        // stop any in-flight native recording
        mediaRec?.let { runCatching { it.stop() }; runCatching { it.release() } }
        mediaRec = null
        mediaAmpThread = null
        server?.stop()
        webView.destroy()
        super.onDestroy()
    }

    /** Page → native bridge, exposed to the page as QHNative. */
    inner class PageBridge {
        @JavascriptInterface
        fun dial(number: String?) {
            val n = number?.filter { it.isDigit() || it == '+' || it == '*' || it == '#' }.orEmpty()
            if (n.isEmpty()) return
            runOnUiThread {
                try {
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$n")))
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "无法打开拨号界面，请手动拨打 $n", Toast.LENGTH_LONG).show()
                }
            }
        }

        /** page reports its sheet-open state so back-press can close it */
        @JavascriptInterface
        fun setSheetOpen(open: Boolean) { sheetOpen = open }

        /**
         * Ensure camera/microphone runtime permission; the result is pushed
         * back to the page with `cbId` via QH.media._perm.
         */
        @JavascriptInterface
        fun ensureMedia(kind: String?, cbId: String?) {
            val k = (kind ?: "audio").lowercase()
            val id = cbId ?: return
            runOnUiThread {
                val wanted = if (k.contains("video")) {
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                } else arrayOf(Manifest.permission.RECORD_AUDIO)
                val missing = wanted.filter {
                    ContextCompat.checkSelfPermission(this@MainActivity, it) !=
                        PackageManager.PERMISSION_GRANTED
                }
                if (missing.isEmpty()) { emitPerm(id, true, ""); return@runOnUiThread }
                permWaitCb = id
                try {
                    ActivityCompat.requestPermissions(
                        this@MainActivity, missing.toTypedArray(), MEDIA_PERMISSION)
                } catch (e: Exception) {
                    permWaitCb = null
                    emitPerm(id, false, "无法弹出权限申请")
                }
            }
        }

        /**
         * Start native media recording; level and result arrive as
         * QH.media._level / _recEvent pushes.
         */
        @JavascriptInterface
        fun recStart(kind: String?, metaJson: String?) {
            val k = (kind ?: "audio").lowercase()
            val meta = metaJson ?: "{}"
            runOnUiThread { startNativeRec(k, meta) }
        }

        /** Stop native recording (result pushed via _recEvent). */
        @JavascriptInterface
        fun recStop() {
            runOnUiThread { stopNativeRec() }
        }

        /**
         * Delete a native-recorded media file. Only touches files directly
         * inside our own media dir.
         */
        @JavascriptInterface
        fun delMedia(name: String?) {
            val n = name ?: return
            try {
                val base = File(n).name // strip any path prefix
                val f = File(mediaDir, base)
                if (f.exists() && f.parentFile?.absolutePath == mediaDir?.absolutePath) f.delete()
            } catch (e: Exception) {}
        }

        /**
         * Native AI stream. Fire-and-forget: the page passes id+url+key+body,
         * the response is streamed on a native thread and QH.ai._nativeChunk /
         * _nativeDone / _nativeError are emitted back. Responses without SSE
         * data lines are parsed as a plain JSON body.
         */
        @JavascriptInterface
        fun aiChat(id: String?, url: String?, key: String?, bodyJson: String?) {
            if (id.isNullOrEmpty() || url.isNullOrEmpty()) return
            val body = bodyJson ?: "{}"
            val t = Thread {
                var conn: java.net.HttpURLConnection? = null
                try {
                    conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 15000
                        readTimeout = 60000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setRequestProperty("Accept", "text/event-stream")
                        if (!key.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $key")
                    }
                    aiConns[id] = conn
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    val code = conn.responseCode
                    if (code !in 200..299) {
                        // a failed body read still reports the HTTP status
                        val err = (try {
                            (conn.errorStream ?: conn.inputStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                        } catch (e: Exception) { null }).orEmpty()
                        emitAi("_nativeError", id, "HTTP $code" + apiErrorTail(err))
                        return@Thread
                    }
                    val reader = conn.inputStream.bufferedReader(Charsets.UTF_8)
                    val full = StringBuilder()
                    val raw = StringBuilder() // kept for the non-stream fallback
                    var isSse = false
                    var line: String?
                    // a failed read ends the stream
                    while ((try { reader.readLine() } catch (e: Exception) { null }).also { line = it } != null) {
                        val l = line!!
                        raw.append(l).append('\n')
                        val s = l.trim()
                        if (s.isEmpty()) continue
                        if (!s.startsWith("data:")) continue
                        val data = s.substring(5).trim()
                        isSse = true
                        if (data == "[DONE]") break
                        val delta = sseDelta(data)
                        if (delta.isNotEmpty()) {
                            full.append(delta)
                            emitAi("_nativeChunk", id, delta)
                        }
                    }
                    try { reader.close() } catch (e: Exception) {}
                    if (!isSse) {
                        // no SSE data lines → whole reply in one JSON body
                        val txt = nonStreamText(raw.toString())
                        if (txt.isNotEmpty()) { full.append(txt); emitAi("_nativeChunk", id, txt) }
                    }
                    if (!Thread.currentThread().isInterrupted) emitAi("_nativeDone", id, full.toString())
                } catch (e: Exception) {
                    if (!Thread.currentThread().isInterrupted) {
                        emitAi("_nativeError", id, e.message ?: "网络异常")
                    }
                } finally {
                    aiConns.remove(id)
                    aiThreads.remove(id)
                    try { conn?.disconnect() } catch (e: Exception) {}
                }
            }
            aiThreads[id] = t
            t.start()
        }

        /** Cancel a running AI stream by id. */
        @JavascriptInterface
        fun aiAbort(id: String?) {
            if (id.isNullOrEmpty()) return
            aiThreads.remove(id)?.interrupt()
            aiConns.remove(id)?.let { try { it.disconnect() } catch (e: Exception) {} }
        }
    }

    companion object {
        private const val PORT = 8080
        private const val CAMERA_PERMISSION = 1001
        private const val MEDIA_PERMISSION = 1002
        private const val EXIT_INTERVAL = 2000L
    }
}
