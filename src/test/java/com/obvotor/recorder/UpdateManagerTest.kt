/*
 * Runs UpdateManager and MainActivity's update dialog against UpdateServer over HTTPS. Each test
 * writes recorder-update.json to choose the version, APK URL and force flag. Before each test, the
 * singleton is cleared and update.url points at the server, so nothing carries over. check turns
 * the callback into a return value by idling the main looper until it fires. launchToDialog waits
 * for the dialog from the check that a launch starts.
 */
package com.obvotor.recorder

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpsServer
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.UpdateServer
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {

    companion object {
        private lateinit var folder: Path
        private lateinit var server: HttpsServer
        /**
         * 3000 bytes that count up and wrap, so a truncated or shifted download fails the byte
         * comparison.
         */
        private val apk = ByteArray(3000) { it.toByte() }

        @BeforeClass @JvmStatic
        fun startServer() {
            folder = Files.createTempDirectory("updates")
            Files.write(folder.resolve("recorder-1.2.apk"), apk)
            // Port 0 lets the system pick a free port, which base reads back. The file the JVM
            // uses as its trust store also gives the server its key, so the client accepts the
            // certificate.
            server = UpdateServer.start(
                folder, 0, Path.of(System.getProperty("javax.net.ssl.trustStore")),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
            )
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop(0)
    }

    private val app = RuntimeEnvironment.getApplication()
    private val base get() = "https://localhost:${server.address.port}"

    @Before
    fun pointAtServer() {
        // Nulls the private INSTANCE by reflection so that getInstance builds a new UpdateManager
        // for each test.
        UpdateManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        System.setProperty("update.url", "$base/recorder-update.json")
    }

    /**
     * The server reads files on each request, so rewriting the JSON changes the next answer
     * without a restart.
     */
    private fun serve(versionCode: Int, apkUrl: String = "$base/recorder-1.2.apk", forceUpdate: Boolean = false) {
        Files.writeString(
            folder.resolve("recorder-update.json"),
            """{"versionCode": $versionCode, "versionName": "1.2", "apkUrl": "$apkUrl",
               "changelog": "更快的频谱", "forceUpdate": $forceUpdate}"""
        )
    }

    private fun check(): UpdateManager.UpdateInfo? {
        var done = false
        var result: UpdateManager.UpdateInfo? = null
        UpdateManager.getInstance(app).checkUpdate { result = it; done = true }
        waitFor { done }
        return result
    }

    private fun launchToDialog(): Pair<MainActivity, Dialog> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The check runs at launch and its dialog shows later, so waitFor idles the main looper
        // until one exists.
        waitFor { ShadowDialog.getLatestDialog() != null }
        return activity to ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun newerVersionShowsOneDialogWithVersionAndChangelog() {
        serve(versionCode = 3)

        val (_, dialog) = launchToDialog()
        // Waiting and idling again gives any second check time to show a dialog, so a count of 1
        // rules out duplicates.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertEquals("v1.2", dialog.text(R.id.updateVersion))
        assertEquals("更快的频谱", dialog.text(R.id.updateChangelog))
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun checkFindsNothingForSameVersionPlainHttpOrNoServer() {
        // versionCode 2 counts as no update. So does a newer version whose APK URL is plain HTTP,
        // or a server that can't be reached.
        serve(versionCode = 2)
        assertNull(check())

        serve(versionCode = 3, apkUrl = "http://localhost/recorder-1.2.apk")
        assertNull(check())

        // Binding port 0 and closing the socket yields a port with nothing listening.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("update.url", "https://localhost:$closedPort/recorder-update.json")
        assertNull(check())
    }

    @Test
    fun laterSkipsThatVersion() {
        serve(versionCode = 3)
        val (_, dialog) = launchToDialog()

        // Later dismisses the dialog and skips version 3, but a higher versionCode is offered
        // again.
        dialog.findViewById<View>(R.id.updateLater).performClick()

        assertFalse(dialog.isShowing)
        assertNull(check())
        serve(versionCode = 4)
        assertNotNull(check())
    }

    @Test
    fun forceUpdateCannotBeDismissed() {
        serve(versionCode = 3, forceUpdate = true)
        val (_, dialog) = launchToDialog()

        // A forced update can't be cancelled. Its Later button is relabelled, and a tap only shows
        // a toast while the dialog stays up.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals("退出应用", dialog.text(R.id.updateLater))
        dialog.findViewById<View>(R.id.updateLater).performClick()

        assertEquals("请更新后使用", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
    }

    @Test
    fun downloadAsksForNotificationsThenInstalls() {
        serve(versionCode = 3)
        val (activity, dialog) = launchToDialog()

        // Download first asks for POST_NOTIFICATIONS with request code 2001; a denial still lets
        // the download go on.
        dialog.findViewById<View>(R.id.updateDownload).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(2001, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(2001, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        var install: Intent? = null
        waitFor {
            // nextStartedActivity takes each started intent off the queue, so the sequence drains
            // them and keeps the first VIEW one.
            install = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("content", install!!.data!!.scheme)
        // The APK is handed over as a content Uri from the app's FileProvider authority, not as a
        // file path.
        assertEquals("com.obvotor.recorder.fileprovider", install!!.data!!.authority)
        // The download lands under a fixed name in the app's external Downloads folder,
        // byte-identical to the served APK.
        val saved = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "obvotor-recorder-update.apk")
        assertArrayEquals(apk, saved.readBytes())
    }

    @Test
    fun failedDownloadShowsToast() {
        // With notifications already granted, no request interrupts, and the download starts on
        // the tap.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        serve(versionCode = 3, apkUrl = "$base/missing.apk")
        val (_, dialog) = launchToDialog()

        dialog.findViewById<View>(R.id.updateDownload).performClick()

        // missing.apk is not in the folder, so the server's 404 must end as a toast with this
        // prefix.
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("下载失败: ") }
    }
}
