/*
 * Launches MainActivity under Robolectric with ToneMicrophone as the device and checks the
 * recording cycle. Recording starts at launch when the microphone is allowed, and a denial closes
 * the app. The spectrum follows the tone, and a tap saves to Music through MediaStore. A refused
 * insert leaves the file in cache, and a failed AudioRecord setup shows a toast. Shadows named in
 * @Config replace the device for one test only. Each test must call launch, because close needs
 * the controller that launch sets.
 */
package com.obvotor.recorder

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.net.Uri
import android.os.Parcel
import android.provider.MediaStore
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** A microphone that another app holds: AudioRecord's native setup fails. */
    @Implements(AudioRecord::class)
    class BusyMicrophone {
        @Implementation
        fun native_setup(
            audioRecord: Any?, attributes: Any?, sampleRate: IntArray?, channelMask: Int, channelIndexMask: Int,
            audioFormat: Int, bufferSize: Int, session: IntArray?, attributionSource: Parcel?, nativeRecord: Long,
            maxSharedAudioHistoryMs: Int, halInputFlags: Int
        ): Int = -1
    }

    /** A media store that takes no new entry: insert gives no Uri. */
    @Implements(ContentResolver::class)
    class RefusingMediaStore : ShadowContentResolver() {
        /**
         * With no Uri back, the activity has nowhere to write the recording, which the test below
         * expects to stay in cache.
         */
        @Implementation
        override fun insert(url: Uri, values: ContentValues?): Uri? = null
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by launch and used by close after every test.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun noUpdateServer() {
        // Unless the run points the app at the update server's stand-in (-Dupdate.url=…), its check finds none.
        if (System.getProperty("update.url") == null) {
            // The property is only set when unset, so a value given to the run wins; nothing
            // normally listens on port 1 of this machine.
            System.setProperty("update.url", "https://localhost:1/recorder-update.json")
        }
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    private fun launch(allowMicrophone: Boolean): MainActivity {
        // The grant must come before setup, because without it the activity asks for the
        // permission instead of recording.
        if (allowMicrophone) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Runs what was queued on the main looper during setup, so the tests see the state after
        // launch settles.
        ShadowLooper.idleMainLooper()
        return controller.get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * createdFromResId names the drawable resource the record button shows: ic_stop while
     * recording, ic_record otherwise.
     */
    private fun MainActivity.icon() = shadowOf(findViewById<ImageButton>(R.id.recordButton).drawable).createdFromResId
    private fun MainActivity.spectrum() = findViewById<SpectrumView>(R.id.spectrumView)

    @Test
    fun startsRecordingOnLaunchWithTimer() {
        ToneMicrophone(3000.0).install()
        val activity = launch(allowMicrophone = true)

        assertEquals("录音中...", activity.text(R.id.statusText))
        assertEquals(View.VISIBLE, activity.spectrum().visibility)
        assertEquals(R.drawable.ic_stop, activity.icon())
        // The cache holds exactly one file, the recording made at launch.
        assertTrue(activity.cacheDir.list()!!.single().matches(Regex("ObvoTor_\\d{8}_\\d{6}\\.m4a")))

        // Moving the looper clock 3 s fires the timer's queued ticks, so the timer reads 00:03
        // with no real wait.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals("00:03", activity.text(R.id.timerText))
    }

    @Test
    fun asksForMicrophoneAndClosesWhenDenied() {
        val activity = launch(allowMicrophone = false)

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // The result is delivered by hand; a denial must show a toast and finish the activity.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )

        assertEquals("需要录音权限才能使用", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsLiveSpectrumOfTheTone() {
        ToneMicrophone(3000.0).install()
        val activity = launch(allowMicrophone = true)

        // waitFor keeps idling the main looper until the engine's first spectrum has reached the
        // view.
        waitFor { activity.spectrum().magnitudes.isNotEmpty() }

        val bars = activity.spectrum().magnitudes
        assertEquals(32, bars.size)
        // 3 kHz is bin 139 of a 2048-sample window, in bar 4 of 32 bins each.
        assertEquals(4, bars.indices.maxByOrNull { bars[it] })
    }

    @Test
    fun secondTapStopsAndSavesToMusic() {
        val microphone = ToneMicrophone(3000.0).install()
        val activity = launch(allowMicrophone = true)
        // More than 3 reads ensures tone samples reached the encoder, so the saved SIZE is above
        // 0.
        waitFor { microphone.reads > 3 }
        // 3 s on the looper clock yields the 0分03秒 duration in the saved status.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val recording = activity.cacheDir.listFiles()!!.single()

        activity.findViewById<View>(R.id.recordButton).performClick()

        // One tap makes exactly one MediaStore insert, into external audio under the cache file's
        // name.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals(recording.name, insert.contentValues.getAsString(MediaStore.Audio.Media.DISPLAY_NAME))
        assertEquals("audio/mp4", insert.contentValues.getAsString(MediaStore.Audio.Media.MIME_TYPE))
        assertEquals("Music", insert.contentValues.getAsString(MediaStore.Audio.Media.RELATIVE_PATH))
        assertTrue(insert.contentValues.getAsLong(MediaStore.Audio.Media.SIZE) > 0)
        // After the copy, the cache file is deleted and the screen returns to its idle state.
        assertFalse(recording.exists())
        assertEquals("已保存（0分03秒）", activity.text(R.id.statusText))
        assertEquals("00:00", activity.text(R.id.timerText))
        assertEquals(R.drawable.ic_record, activity.icon())
        assertEquals(View.GONE, activity.spectrum().visibility)
        assertEquals(0, activity.spectrum().magnitudes.size)

        // A later tap starts a fresh recording.
        activity.findViewById<View>(R.id.recordButton).performClick()
        assertEquals("录音中...", activity.text(R.id.statusText))
    }

    @Test
    @Config(shadows = [RefusingMediaStore::class])
    fun recordingStaysInCacheWhenMusicRefusesIt() {
        val microphone = ToneMicrophone(3000.0).install()
        val activity = launch(allowMicrophone = true)
        waitFor { microphone.reads > 3 }
        val recording = activity.cacheDir.listFiles()!!.single()

        activity.findViewById<View>(R.id.recordButton).performClick()

        // Without a Uri, the file is neither copied nor removed and keeps its data.
        assertTrue(recording.length() > 0)
    }

    @Test
    @Config(shadows = [BusyMicrophone::class])
    fun engineThatCannotStartShowsToast() {
        // No ToneMicrophone is installed, since setup fails under BusyMicrophone.
        val activity = launch(allowMicrophone = true)

        assertEquals("录音初始化失败", ShadowToast.getTextOfLatestToast())
        // The button stays on ic_record and the spectrum stays hidden, as when idle.
        assertEquals(R.drawable.ic_record, activity.icon())
        assertEquals(View.GONE, activity.spectrum().visibility)
    }
}
