/*
 * Checks the 64-sample minimum of FFT.computeMagnitudes, its 32 bars, and where a pure tone peaks.
 */
package com.obvotor.recorder

import org.junit.Assert.assertEquals
import org.junit.Test

class FFTTest {

    @Test
    fun needsAtLeast64Samples() {
        assertEquals(0, FFT.computeMagnitudes(ShortArray(63), 63).size)
        assertEquals(32, FFT.computeMagnitudes(ShortArray(64), 64).size)
    }

    @Test
    fun toneLandsInItsBar() {
        // Bar 10 of 32 holds bins 320 to 351 of a 2048-sample window.
        val hz = 336 * 44100.0 / 2048
        // hz is exactly bin 336's frequency, about 7235 Hz, so the whole tone falls in one bin
        // well inside bar 10.
        val samples = ShortArray(2048) { (Math.sin(2 * Math.PI * hz * it / 44100) * 328).toInt().toShort() }

        val bars = FFT.computeMagnitudes(samples, 2048)

        assertEquals(10, bars.indices.maxByOrNull { bars[it] })
        bars.forEach { assert(it in 0f..1f) }
    }
}
