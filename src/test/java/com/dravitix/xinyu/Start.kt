package com.dravitix.xinyu

import android.os.Looper
import android.webkit.WebView
import com.dravitix.xinyu.stubs.AiProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not part of the tests): launches MainActivity under Robolectric beside the AI provider
 * stand-in, prints the URL that the WebView loaded and keeps both serving for -Dseconds, then finishes the activity.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val ai = AiProvider(Integer.getInteger("ai.port", 8090)).start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().findViewById<WebView>(R.id.webview)
        val end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60)
        var shown = false
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val url = shadowOf(webView).lastLoadedUrl
            if (!shown && url != null) {
                println("WebView loaded $url (open it in a browser while this runs)")
                println("AI provider stand-in: ${ai.url}")
                shown = true
            }
            Thread.sleep(100)
        }
        controller.pause().stop().destroy()
        ai.stop()
    }
}
