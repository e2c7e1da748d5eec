/*
 * Records microphone audio on a background thread, encodes it to AAC inside an MPEG-4 file, and
 * feeds 2048-sample blocks to FFT for a live spectrum callback. start creates the AudioRecord,
 * encoder and muxer, then spawns the capture thread. captureLoop reads PCM, updates the spectrum,
 * queues input, and calls drainEncoder to move encoded output through writeSample into the muxer.
 * The muxer starts only after the encoder reports its output format, and output arriving before
 * that is dropped. stop clears the running flag, waits for the end-of-stream flush, then tears
 * everything down.
 */
package com.obvotor.recorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

class AudioEngine(
    private val sampleRate: Int = 44100,
    private val channels: Int = 1
) {
    companion object {
        private const val FFT_SIZE = 2048
        private const val ENCODER_TIMEOUT_US = 5000L
    }

    /**
     * Read chunk size in bytes, at least the platform minimum and at least 4096 bytes, which is
     * one full FFT block of 16-bit samples.
     */
    private val bufferSize by lazy {
        max(
            AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            FFT_SIZE * 2
        )
    }

    private val running = AtomicBoolean(false)
    private var captureThread: Thread? = null
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var audioRecord: AudioRecord? = null
    private var trackIndex = -1
    private var presentationTimeUs = 0L
    private var muxerStarted = false

    // FFT buffers
    private val fftBuffer = ShortArray(FFT_SIZE)
    /**
     * Fill level of fftBuffer, kept across reads so that FFT blocks can span chunk boundaries;
     * only the capture thread touches it.
     */
    private var fftWritePos = 0

    /**
     * Called on the capture thread with 32 values in 0-1 for each completed 2048-sample block.
     */
    @Volatile var onSpectrumData: ((FloatArray) -> Unit)? = null

    val isRecording: Boolean get() = running.get()

    fun start(outputPath: String): Boolean {
        // A second start while recording returns false and leaves the current session untouched.
        if (running.get()) return false

        return try {
            // Configure AudioRecord
            val minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(minBuf, 8192))

            // On failure, release discards the partially built recorder before returning.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                release(); return false
            }

            // Configure encoder
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels)
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128000)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)

            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec?.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec?.start()

            muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // A new muxer must wait for the encoder's output format again before it accepts
            // samples.
            trackIndex = -1
            muxerStarted = false
            // Set before the thread starts so that captureLoop's while condition is already true.
            running.set(true)

            // Start capture thread
            captureThread = Thread({ captureLoop() }, "AudioCapture").apply { start() }
            true
        } catch (e: Exception) { e.printStackTrace(); release(); false }
    }

    fun stop() {
        running.set(false)
        // Waits at most 1500 ms for captureLoop to flush end-of-stream before release runs.
        captureThread?.join(1500)
        release()
    }

    private fun captureLoop() {
        // After release these fields are null, and the thread then exits without recording.
        val record = audioRecord ?: return
        val buffer = ByteArray(bufferSize)
        val shortBuf = ShortArray(bufferSize / 2)
        val encoder = codec ?: return
        val info = MediaCodec.BufferInfo()

        record.startRecording()
        try {
            while (running.get()) {
                val bytesRead = record.read(buffer, 0, buffer.size)
                // Zero bytes or negative error codes skip the chunk entirely.
                if (bytesRead <= 0) continue

                // Convert to shorts for FFT
                val samplesRead = bytesRead / 2
                // 16-bit PCM bytes are decoded as little-endian shorts; an odd trailing byte is
                // left out of the spectrum but still goes to the encoder.
                ByteBuffer.wrap(buffer, 0, bytesRead).order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer().get(shortBuf, 0, samplesRead)

                computeSpectrum(shortBuf, samplesRead)

                // Encode
                val inputIdx = encoder.dequeueInputBuffer(ENCODER_TIMEOUT_US)
                // If no input buffer frees up within 5 ms, this chunk is not encoded and the
                // timestamp does not advance, but output is still drained.
                if (inputIdx >= 0) {
                    // continue here also skips this iteration's drain.
                    val inputBuf = encoder.getInputBuffer(inputIdx) ?: continue
                    inputBuf.clear()
                    inputBuf.put(buffer, 0, bytesRead)
                    encoder.queueInputBuffer(inputIdx, 0, bytesRead, presentationTimeUs, 0)
                    // Timestamp advances by the chunk's duration, for example 1000000 * 2048 /
                    // 44100 = 46439 µs after integer division.
                    presentationTimeUs += 1000000L * samplesRead / sampleRate
                }
                drainEncoder(encoder, info)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on normal exit and after exceptions, so end-of-stream is always attempted and
            // the microphone is stopped.
            finishEncoding(encoder, record)
        }
    }

    private fun finishEncoding(encoder: MediaCodec, record: AudioRecord) {
        try {
            val inputIdx = encoder.dequeueInputBuffer(ENCODER_TIMEOUT_US)
            // An empty buffer flagged end-of-stream tells the encoder to flush; exceptions are
            // ignored so the drain below still runs.
            if (inputIdx >= 0) encoder.queueInputBuffer(inputIdx, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        } catch (_: Exception) {}

        val endInfo = MediaCodec.BufferInfo()
        // Drains up to 50 outputs, each waiting up to 2 ms, and stops on timeout, an error index
        // or the end-of-stream flag. A format change here does not start the muxer.
        for (i in 0 until 50) {
            val idx = encoder.dequeueOutputBuffer(endInfo, 2000)
            if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) break
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
            if (idx < 0) break
            writeSample(encoder, idx, endInfo)
            if (endInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
        }
        record.stop()
    }

    /**
     * Copies samples into fftBuffer and runs FFT each time it fills, carrying the leftover
     * forward. Example: fftWritePos 1500 with 2048 new samples copies 548, fires, then copies 1500
     * more, ending at 1500.
     */
    private fun computeSpectrum(samples: ShortArray, count: Int) {
        var pos = 0
        var remaining = count
        while (remaining > 0) {
            val space = FFT_SIZE - fftWritePos
            val toCopy = min(remaining, space)
            System.arraycopy(samples, pos, fftBuffer, fftWritePos, toCopy)
            fftWritePos += toCopy
            pos += toCopy
            remaining -= toCopy
            // Resetting the position is enough, because the next block overwrites the whole buffer
            // before it is used.
            if (fftWritePos >= FFT_SIZE) {
                fftWritePos = 0
                val mags = FFT.computeMagnitudes(fftBuffer, FFT_SIZE)
                if (mags.isNotEmpty()) onSpectrumData?.invoke(mags)
            }
        }
    }

    private fun drainEncoder(encoder: MediaCodec, info: MediaCodec.BufferInfo) {
        // Non-blocking, with at most 10 outputs per read, so the capture loop keeps up with the
        // microphone.
        for (i in 0 until 10) {
            val idx = encoder.dequeueOutputBuffer(info, 0)
            if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) break
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added once, from the encoder's reported format, and the muxer must
                // be started before writeSampleData.
                if (!muxerStarted) { trackIndex = muxer?.addTrack(encoder.outputFormat) ?: -1; if (trackIndex >= 0) { muxer?.start(); muxerStarted = true } }
                continue
            }
            if (idx < 0) break
            writeSample(encoder, idx, info)
        }
    }

    private fun writeSample(encoder: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
        // Codec-config buffers are returned without being written, since the track format given to
        // addTrack came from encoder.outputFormat.
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            encoder.releaseOutputBuffer(index, false); return
        }
        if (info.size > 0 && muxerStarted && trackIndex >= 0) {
            val buf = encoder.getOutputBuffer(index) ?: return
            // Copies exactly info.size bytes starting at info.offset into a fresh buffer for the
            // muxer.
            val data = ByteBuffer.allocate(info.size)
            buf.position(info.offset); buf.limit(info.offset + info.size); data.put(buf); data.flip()
            muxer?.writeSampleData(trackIndex, data, info)
        }
        encoder.releaseOutputBuffer(index, false)
    }

    /**
     * Each teardown step has its own try, so one failure does not skip the rest; muxer.stop runs
     * only if the muxer was started.
     */
    private fun release() {
        try { codec?.stop(); codec?.release() } catch (_: Exception) {}
        codec = null
        try { if (muxerStarted) muxer?.stop() } catch (_: Exception) {}
        try { muxer?.release() } catch (_: Exception) {}
        muxer = null; muxerStarted = false
        try { audioRecord?.release() } catch (_: Exception) {}
        audioRecord = null
    }
}
