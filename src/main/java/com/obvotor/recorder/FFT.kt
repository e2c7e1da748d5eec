/*
 * Turns a block of 16-bit samples into a 32-bar spectrum by applying a Hann window, an in-place
 * radix-2 FFT, per-bar magnitude averaging and a log scale clamped to 0-1. computeMagnitudes trims
 * the input to a power-of-two length, because fft depends on that length for its bit-reversal and
 * butterfly passes.
 */
package com.obvotor.recorder

object FFT {

    /**
     * Compute a Hann-windowed FFT magnitude spectrum.
     * Returns 32 linearly spaced bars normalized to 0-1, or an empty array
     * when fewer than 64 samples are available.
     */
    fun computeMagnitudes(samples: ShortArray, windowSize: Int): FloatArray {
        // Find largest power of 2 that fits in buffer
        val n = minOf(windowSize, samples.size).let { s ->
            var p = 1; while (p <= s) p = p shl 1; p shr 1
        }
        // The rounding above gives 2048 for s = 2048, 64 for s = 100, and 0 for s = 0; anything
        // under 64 returns empty.
        if (n < 64) return FloatArray(0)

        val real = FloatArray(n)
        val imag = FloatArray(n)

        for (i in 0 until n) {
            // Hann weight; the n - 1 divisor makes both the first and last samples zero.
            val w = 0.5f * (1f - kotlin.math.cos(Math.PI * 2 * i / (n - 1)).toFloat())
            real[i] = samples[i] / 32768f * w
        }

        fft(real, imag)

        val numBars = 32
        val magnitudes = FloatArray(numBars)
        // Uses only the lower n/2 bins; for n = 2048 that gives 32 bins per bar, and the last bar
        // absorbs any remainder.
        val binsPerBar = n / 2 / numBars

        for (b in 0 until numBars) {
            var sum = 0f
            val start = b * binsPerBar
            val end = if (b == numBars - 1) n / 2 else start + binsPerBar
            for (i in start until end) {
                val mag = kotlin.math.sqrt(real[i] * real[i] + imag[i] * imag[i])
                sum += mag
            }
            val avg = sum / (end - start)
            // Scales the average by n, and adding 1 keeps the log at or above 0. Example: avg * n
            // = 999 gives 60 dB, which maps to 1.0.
            val db = 20f * kotlin.math.log10(1f + avg * n)
            magnitudes[b] = db.coerceIn(0f, 60f) / 60f // Normalize to 0-1
        }

        return magnitudes
    }


    private fun fft(real: FloatArray, imag: FloatArray) {
        val n = real.size
        // Bit-reversal permutation, where j is the bit-reversed index of i, built by
        // reversed-carry increment.
        var j = 0
        for (i in 0 until n) {
            if (i < j) {
                var t = real[i]; real[i] = real[j]; real[j] = t
                t = imag[i]; imag[i] = imag[j]; imag[j] = t
            }
            var m = n / 2
            while (m >= 1 && j >= m) { j -= m; m /= 2 }
            j += m
        }
        var len = 1
        while (len < n) {
            // Each pass doubles the butterfly span and combines pairs step apart using the twiddle
            // factor e^(-iπ·i/step).
            val step = len; len = step * 2
            for (k in 0 until n step len) {
                for (i in 0 until step) {
                    val a = -Math.PI.toFloat() * i / step
                    val wr = kotlin.math.cos(a)
                    val wi = kotlin.math.sin(a)
                    val tr = wr * real[k + i + step] - wi * imag[k + i + step]
                    val ti = wr * imag[k + i + step] + wi * real[k + i + step]
                    real[k + i + step] = real[k + i] - tr
                    imag[k + i + step] = imag[k + i] - ti
                    real[k + i] += tr; imag[k + i] += ti
                }
            }
        }
    }
}
