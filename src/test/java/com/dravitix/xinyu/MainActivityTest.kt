package com.dravitix.xinyu

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import com.dravitix.xinyu.stubs.AiProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webview)
    /**
     * The object the activity exposed to the page under the name QHNative; tests call its methods
     * directly instead of from page script.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("QHNative") as MainActivity.PageBridge
    /**
     * Recordings are written here, and the /_media/ path and delMedia are expected to reach files
     * in this folder only.
     */
    private val mediaDir get() = File(activity.cacheDir, "media")
    /**
     * Kept so close can stop the AI server even when an assertion fails halfway.
     */
    private var ai: AiProvider? = null

    /** Every script the activity evaluated in the page, in order. */
    private val pushes = mutableListOf<String>()

    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pushes.clear()
        shadowOf(activity).clearNextStartedActivities() // the permission request of the start
        // Loading may not have happened by the end of setup, so the looper is drained until the
        // WebView reports a loaded URL; the asset-server tests need the page started first.
        await { shadowOf(webView).lastLoadedUrl != null }
    }

    @After
    fun close() {
        // Skipped when launch never ran or the test already destroyed the activity itself.
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        ai?.stop()
    }

    /** Runs the main looper task by task, keeping each script that a task evaluated. */
    private fun drain() {
        // lastEvaluatedJavascript holds only the newest script, so tasks run one at a time and it
        // is read after each. The identity check (!==) skips tasks that evaluated nothing, which
        // leave the previous string in place.
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && js !== pushes.lastOrNull()) pushes += js
        }
    }

    /**
     * Polls for up to 10 seconds, draining between checks, because answers such as AI replies
     * arrive later as looper tasks. On timeout the failure message lists every push seen, for
     * diagnosis.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            drain()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out; pushes: $pushes")
    }

    /** The arguments of each call the activity pushed to QH.<part>.<fn>. */
    private fun calls(fn: String): List<JSONArray> = pushes.filter { ".$fn;" in it }
        .map { JSONArray("[" + Regex("""'function'\)[fq]\((.*)\);\}catch""").find(it)!!.groupValues[1] + "]") }

    /**
     * Returns all calls seen so far, which may be more than count; callers read index count - 1 or
     * lower.
     */
    private fun awaitCalls(fn: String, count: Int = 1): List<JSONArray> {
        await { calls(fn).size >= count }
        return calls(fn)
    }

    /**
     * The first argument of each _recEvent push is a JSON string: {"t":"start"} first, then a done
     * event with ok, name, mime, size and ms, or an event with an error field.
     */
    private fun recEvent(index: Int) = JSONObject(awaitCalls("_recEvent", index + 1)[index].getString(0))

    /**
     * HttpURLConnection throws on inputStream for error codes, so their body is read from
     * errorStream. A refused connection surfaces as ConnectException from responseCode, which the
     * last test relies on.
     */
    private fun fetch(path: String): Triple<Int, String?, ByteArray> {
        val conn = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
        val code = conn.responseCode
        val body = (if (code == 200) conn.inputStream else conn.errorStream).use { it.readBytes() }
        return Triple(code, conn.contentType, body)
    }

    /**
     * One user message in OpenAI chat format; AiProvider echoes it back, so the expected reply
     * text equals message.
     */
    private fun aiBody(stream: Boolean, message: String) = JSONObject().put("model", "m").put("stream", stream)
        .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", message))).toString()

    /**
     * Port 0 lets the system choose a free port; url reads the real one back.
     */
    private fun startAi() = AiProvider(0).start().also { ai = it }

    /**
     * Audio permission is granted first, since recStart without it only pushes a permission error.
     * Waiting for the first _level push ensures the recorder is running; the 100 ms sleep then
     * gives the file bytes and makes the done event's ms at least 100.
     */
    private fun record(): JSONObject {
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        bridge.recStart("audio", "{}")
        assertEquals("start", recEvent(0).getString("t"))
        awaitCalls("_level")
        Thread.sleep(100)
        bridge.recStop()
        return recEvent(1)
    }

    @Test
    fun startConfiguresWebViewAsksPermissionsAndLoadsPageFromAssetServer() {
        launch()
        assertEquals("http://127.0.0.1:8080/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("QHNative") is MainActivity.PageBridge)
        // Both permissions are requested at start, camera first.
        assertEquals(listOf(CAMERA, RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(mediaDir.isDirectory)
    }

    @Test
    fun assetServerServesIndexForRootIgnoresQueryAnd404sMissingAssets() {
        launch()
        // The expected bytes come straight from the app's assets, so the server must pass them
        // through unchanged.
        val index = activity.assets.open("index.html").use { it.readBytes() }
        // The root and a path with a query string must both map to index.html.
        for (path in listOf("/", "/index.html?v=1")) {
            val (code, type, body) = fetch(path)
            assertEquals(200, code)
            assertEquals("text/html; charset=utf-8", type)
            assertArrayEquals(index, body)
        }
        assertEquals(404, fetch("/missing.js").first)
    }

    @Suppress("DEPRECATION")
    @Test
    fun linksStayInWebViewOrGoToDialerOrAnotherApp() {
        launch()
        val client = shadowOf(webView).webViewClient
        // Local, inline and in-app schemes stay in the WebView (false), and the assertNull after
        // the loop proves none of them started an activity.
        for (url in listOf("http://127.0.0.1:8080/a", "http://localhost:8080/", "data:text/plain,a", "blob:x",
                "about:blank", "javascript:void(0)", "file:///a", "content://a/b")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        // tel: opens the dialer with ACTION_DIAL, while an external https URL goes to ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:10086", dial.action to dial.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/", view.action to view.dataString)

        // With checkActivities on, Robolectric throws when no activity resolves an intent, so a
        // mailto: link must be caught, still return true and show a toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@example.com"))
        assertEquals("没有找到可以处理该操作的应用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dialKeepsDialableCharactersAndIgnoresNumbersWithoutThem() {
        launch()
        // Spaces, parentheses and dashes are dropped: "+86 (138) 0000-1234" becomes
        // tel:+8613800001234.
        bridge.dial("+86 (138) 0000-1234")
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:+8613800001234", dial.action to dial.dataString)
        // Input with no dialable characters, including the empty string, starts nothing.
        bridge.dial("abc")
        bridge.dial("")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backGoesBackThenClosesSheetThenLeavesOnSecondPress() {
        launch()
        // Back presses follow this order: WebView history first, then an open sheet closed by
        // script, then a toast, and only a second press in a row finishes the activity.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        shadowOf(webView).setCanGoBack(false)
        bridge.setSheetOpen(true)
        activity.onBackPressed()
        assertEquals("(function(){try{QH.ui.closeSheet()}catch(e){}})()", shadowOf(webView).lastEvaluatedJavascript)
        activity.onBackPressed()
        assertEquals("再按一次退出软件", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ensureMediaAnswersAtOnceWhenGrantedElseAsksAndReportsRefusal() {
        launch()
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        bridge.ensureMedia("audio", "a1")
        // Already granted: _perm is pushed at once with the id, true and an empty message, without
        // a request.
        assertEquals("""["a1",true,""]""", awaitCalls("_perm")[0].toString())

        bridge.ensureMedia("video", "v1")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(CAMERA), asked.requestedPermissions.toList())
        // Feeds a denial to the result handler directly, as the system would after its dialog.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        val refused = awaitCalls("_perm", 2)[1]
        assertEquals(listOf("v1", false, "系统未授予麦克风/摄像头权限，请在手机设置里手动开启"),
            (0..2).map { refused.get(it) })
    }

    @Test
    fun recordingPushesStartLevelsAndDoneWithTheFile() {
        launch()
        val done = record()
        assertTrue(done.getBoolean("ok"))
        // The name is rec_ plus digits with .m4a, and size must equal the file's length on disk.
        assertTrue(done.getString("name").matches(Regex("""rec_\d+\.m4a""")))
        assertEquals("audio/mp4", done.getString("mime"))
        val file = File(mediaDir, done.getString("name"))
        assertTrue(file.length() > 0)
        assertEquals(file.length(), done.getLong("size"))
        assertTrue(done.getLong("ms") >= 100)
    }

    @Test
    fun recordingRefusesVideoAndMissingPermission() {
        launch()
        // No permission has been granted yet, so video must be refused for being unsupported
        // before any permission check.
        bridge.recStart("video", "{}")
        assertEquals("native-video-unsupported", recEvent(0).getString("error"))
        bridge.recStart("audio", "{}")
        assertEquals("permission", recEvent(1).getString("error"))
    }

    @Test
    fun mediaFilesServeRecordingsOnlyFromTheMediaFolder() {
        launch()
        val done = record()
        val (code, type, body) = fetch("/_media/" + done.getString("name"))
        assertEquals(200 to "audio/mp4", code to type)
        assertEquals(done.getLong("size"), body.size.toLong())
        // A name of the right pattern that was never recorded gives 404.
        assertEquals(404, fetch("/_media/rec_0.m4a").first)
        File(mediaDir, "my clip 语音.m4a").writeText("clip")
        // The percent-encoded path must be decoded before lookup, so names with spaces and UTF-8
        // characters are served.
        assertEquals("clip", String(fetch("/_media/my%20clip%20%E8%AF%AD%E9%9F%B3.m4a").third))
        File(activity.cacheDir, "secret.txt").writeText("secret")
        // A ../ path must not reach files beside the media folder.
        assertEquals(404, fetch("/_media/../secret.txt").first)
    }

    @Test
    fun delMediaDeletesOnlyInsideTheMediaFolder() {
        launch()
        val recording = File(mediaDir, "rec_1.m4a").apply { writeText("a") }
        val outside = File(activity.cacheDir, "rec_2.m4a").apply { writeText("b") }
        // Names are taken relative to the media folder, and a parent-relative name deletes
        // nothing.
        bridge.delMedia("../rec_2.m4a")
        assertTrue(outside.exists())
        bridge.delMedia("rec_1.m4a")
        assertFalse(recording.exists())
    }

    @Test
    fun aiChatStreamsChunksThenDoneWithTheWholeText() {
        launch()
        // In stream mode each event's delta becomes a _nativeChunk push of (id, text), then
        // _nativeDone carries the joined text.
        bridge.aiChat("s1", startAi().url, "key", aiBody(true, "hello native world"))
        val done = awaitCalls("_nativeDone")[0]
        assertEquals(listOf("hello ", "native ", "world"), calls("_nativeChunk").map { it.getString(1) })
        assertEquals("""["s1","hello native world"]""", done.toString())
    }

    @Test
    fun aiChatTakesPlainJsonAndReportsHttpAndNetworkErrors() {
        launch()
        val url = startAi().url
        // A plain JSON reply still gives exactly one chunk, holding the whole content, before
        // done.
        bridge.aiChat("p1", url, "key", aiBody(false, "plain reply"))
        assertEquals("""["p1","plain reply"]""", awaitCalls("_nativeDone")[0].toString())
        assertEquals("""["p1","plain reply"]""", calls("_nativeChunk").single().toString())

        // With an empty key the server answers 401, and the activity reports it as "HTTP <code> ·
        // <message>".
        bridge.aiChat("e1", url, "", aiBody(true, "no key"))
        assertEquals("""["e1","HTTP 401 · no API key given"]""", awaitCalls("_nativeError")[0].toString())

        // The socket is closed at once, leaving a port with nothing listening, so the connection
        // is refused; only the id is checked since the error text comes from the exception.
        val closedPort = ServerSocket(0).use { it.localPort }
        bridge.aiChat("n1", "http://127.0.0.1:$closedPort/", "key", aiBody(true, "offline"))
        assertEquals("n1", awaitCalls("_nativeError", 2)[1].getString(0))
    }

    @Test
    fun aiAbortStopsTheStreamWithNoDoneOrError() {
        launch()
        // Fifty words at 20 ms each take about a second to stream, which leaves time to abort
        // partway.
        val words = (1..50).joinToString(" ") { "w$it" }
        bridge.aiChat("a1", startAi().url, "key", aiBody(true, words))
        awaitCalls("_nativeChunk")
        bridge.aiAbort("a1")
        // Waits past the full stream's length, so any push arriving after the abort would be
        // caught.
        Thread.sleep(1500)
        drain()
        assertTrue(calls("_nativeChunk").size < 50)
        assertEquals(0, calls("_nativeDone").size + calls("_nativeError").size)
    }

    @Test
    fun pagePermissionRequestsAreGrantedToOwnOriginOnly() {
        launch()
        // A minimal request that records how the chrome client answered it.
        class Request(val from: String) : PermissionRequest() {
            var answer = "none"
            override fun getOrigin(): Uri = Uri.parse(from)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answer = "grant ${resources.size}" }
            override fun deny() { answer = "deny" }
        }
        val own = Request("http://127.0.0.1:8080/")
        val foreign = Request("https://example.com/")
        shadowOf(webView).webChromeClient.onPermissionRequest(own)
        shadowOf(webView).webChromeClient.onPermissionRequest(foreign)
        // The own origin gets both resources; any other origin is denied.
        assertEquals("grant 2" to "deny", own.answer to foreign.answer)
    }

    @Test
    fun filePickerGivesChosenUrisOrNoneAndResolvesPreviousOpen() {
        launch()
        val chrome = shadowOf(webView).webChromeClient
        val got = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { got += it }
        val picked = Uri.parse("content://docs/photo.jpg")
        chrome.onShowFileChooser(webView, callback, null)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        // The single data URI of a RESULT_OK intent reaches the callback as a one-element array.
        assertArrayEquals(arrayOf(picked), got[0])

        chrome.onShowFileChooser(webView, callback, null)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        // Cancelling gives an empty array rather than null.
        assertEquals(0, got[1]!!.size)

        chrome.onShowFileChooser(webView, callback, null)
        chrome.onShowFileChooser(webView, callback, null)
        // Opening a second chooser while one is pending resolves the first callback with null.
        assertNull(got[2])
    }

    @Test
    fun consoleMessagesAreLoggedUnderQhWeb() {
        launch()
        shadowOf(webView).webChromeClient.onConsoleMessage(
            ConsoleMessage("page loaded", "http://127.0.0.1:8080/", 7, ConsoleMessage.MessageLevel.LOG))
        // Each console line is logged as "message (source:line)".
        assertTrue(ShadowLog.getLogsForTag("QH-Web").any { it.msg == "page loaded (http://127.0.0.1:8080/:7)" })
    }

    @Test
    fun finishingStopsTheServerSoTheAppStartsAgain() {
        launch()
        // Destroying must stop the asset server, shown by a refused connection, and a fresh launch
        // must be able to serve on 8080 again.
        controller.pause().stop().destroy()
        try {
            fetch("/")
            fail("AssetServer still serves after the activity finished")
        } catch (_: ConnectException) {
        }
        launch()
        assertEquals(200, fetch("/").first)
    }
}
