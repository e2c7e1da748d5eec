/*
 * Checks, through Robolectric's AudioRecord and MediaCodec shadows, that AudioEngine counts
 * samples across reads and fires onSpectrumData once per complete 2048-sample window.
 */
package com.obvotor.recorder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AudioEngineTest {

    @Test
    fun oneSpectrumForEvery2048SamplesGatheredAcrossReads() {
        // 7 reads of 1500 samples: 10500 samples give 5 spectra and leave 260 waiting.
        val microphone = ToneMicrophone(3000.0, maxBytesPerRead = 3000, dataReads = 7).install()
        val spectra = AtomicInteger()
        val engine = AudioEngine().apply { onSpectrumData = { spectra.incrementAndGet() } }

        assertTrue(engine.start(File(RuntimeEnvironment.getApplication().cacheDir, "engine.m4a").path))
        // More than 7 reads means every data read has been consumed and silent reads have
        // followed, so the count is final before stop.
        waitFor { microphone.reads > 7 }
        engine.stop()

        assertEquals(5, spectra.get())
    }
}
