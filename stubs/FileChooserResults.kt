// Stand-in for the system WebView provider's file chooser result parsing, which Robolectric lacks: a shadow of
// WebChromeClient.FileChooserParams whose parseResult gives the URIs of a RESULT_OK intent (its clip data, else its
// data), else null. Registered in src/test/resources/robolectric.properties.
package com.dravitix.xinyu.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class FileChooserResults {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            if (clip != null) return Array(clip.itemCount) { clip.getItemAt(it).uri }
            return data.data?.let { arrayOf(it) }
        }
    }
}
