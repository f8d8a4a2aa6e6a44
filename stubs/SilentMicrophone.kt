// Stand-in for the device's microphone, which this machine lacks: a Robolectric shadow of android.media.MediaRecorder
// that records silence from start() to stop() at the encoding bit rate it was given, and writes those bytes to the
// output file, so a finished recording exists and has a size. Registered in src/test/resources/robolectric.properties.
package com.dravitix.xinyu.stubs

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(MediaRecorder::class)
class SilentMicrophone {
    private var outputPath: String? = null
    private var bitRate = 0
    private var startedAt = 0L

    @Implementation
    protected fun setOutputFile(path: String) {
        outputPath = path
    }

    @Implementation
    protected fun setAudioEncodingBitRate(bitRate: Int) {
        this.bitRate = bitRate
    }

    @Implementation
    protected fun prepare() {
        checkNotNull(outputPath) { "No valid output file" }
    }

    @Implementation
    protected fun start() {
        startedAt = System.currentTimeMillis()
    }

    @Implementation
    protected fun stop() {
        val ms = System.currentTimeMillis() - startedAt
        File(checkNotNull(outputPath)).writeBytes(ByteArray((bitRate / 8 * ms / 1000).toInt()))
    }
}
