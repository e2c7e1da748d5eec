package com.obvotor.recorder

import android.media.MediaFormat
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Robolectric's shadows as the device: a microphone that plays a sine tone as 16-bit little-endian PCM,
 * at most [maxBytesPerRead] a read and for [dataReads] reads, then silence; and an AAC encoder that
 * passes its input on, with buffers that hold AudioEngine's reads.
 */
class ToneMicrophone(
    private val hz: Double,
    private val maxBytesPerRead: Int = Int.MAX_VALUE,
    private val dataReads: Int = Int.MAX_VALUE
) : ShadowAudioRecord.AudioRecordSource {

    @Volatile var reads = 0
    private var sample = 0L

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(2)
        if (reads++ >= dataReads) return 0
        val bytes = minOf(sizeInBytes, maxBytesPerRead) / 2 * 2
        for (i in 0 until bytes / 2) {
            val value = (Math.sin(2 * Math.PI * hz * sample++ / 44100) * 328).toInt()
            audioData[offsetInBytes + 2 * i] = value.toByte()
            audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
        }
        return bytes
    }

    fun install(): ToneMicrophone {
        ShadowAudioRecord.setSource(this)
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(32768, 32768) { input, output -> output.put(input) }
        )
        return this
    }
}

/** Runs the main looper until [condition] holds, for up to 10 s; what other threads post there runs meanwhile. */
fun waitFor(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
