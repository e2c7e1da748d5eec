/*
 * Checks a remote JSON manifest for a newer build, offers it in a dialog, then downloads the APK
 * and hands it to the system installer. checkUpdate fetches and filters on an IO coroutine and
 * reports an UpdateInfo or null on the main thread. showUpdateDialog renders that info, and its
 * download button calls startDownload, which writes the file and then calls installApk back on the
 * main thread. On API 33+ without notification permission, the click stores the activity, info and
 * dialog in pending fields and returns, so the host must pass the permission result to
 * handleNotificationPermissionResult to resume. A skipped version code is kept in
 * SharedPreferences and hides that exact version later.
 */
package com.obvotor.recorder

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keeps only the application context, so the singleton does not hold an Activity; activity
 * references live only briefly in the pending fields.
 */
class UpdateManager(private val appContext: Context) {

    companion object {
        private const val TAG = "UpdateManager"
        private const val UPDATE_URL = "https://updates.example/recorder-update.json"
        /**
         * Request code passed to requestPermissions; the host compares against it before calling
         * handleNotificationPermissionResult.
         */
        const val NOTIFICATION_PERMISSION_CODE = 2001

        @Volatile
        private var INSTANCE: UpdateManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second null check inside synchronized stops two threads from both constructing one.
         * The first caller's context is used and later contexts are ignored.
         */
        fun getInstance(context: Context): UpdateManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: UpdateManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * Holds only the single version code the user chose to defer; choosing later for another
     * version overwrites it.
     */
    private val skipPrefs: SharedPreferences =
        appContext.getSharedPreferences("update_skip", Context.MODE_PRIVATE)

    /**
     * These three are set together when permission is requested and cleared together on resume, so
     * only one pending download is held and a second request replaces the first.
     */
    private var pendingActivity: Activity? = null
    private var pendingInfo: UpdateInfo? = null
    private var pendingDialog: Dialog? = null

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val changelog: String,
        val forceUpdate: Boolean
    )

    /**
     * onResult runs on the main thread once per call: with the info, or null for no newer version,
     * a skipped version, a rejected apkUrl or any exception.
     */
    fun checkUpdate(onResult: (UpdateInfo?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val currentVersionCode = 2
                // A system property named update.url overrides the built-in endpoint.
                val url = URL(System.getProperty("update.url", UPDATE_URL))
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                // Disconnect sits in finally so the connection is released even when reading or
                // JSON parsing throws; that exception then reaches the outer catch.
                val json = try { JSONObject(conn.inputStream.bufferedReader().use { it.readText() }) } finally { conn.disconnect() }

                // A missing versionCode becomes 0, which never exceeds the current code, so such a
                // manifest yields null.
                val serverVersionCode = json.optInt("versionCode", 0)
                val skipVersionCode = skipPrefs.getInt("skip_version", 0)

                // Example: current 2, server 3 and skip 3 gives null; server 4 with skip 3 is
                // offered, since the skip matches one exact code only.
                if (serverVersionCode <= currentVersionCode || serverVersionCode == skipVersionCode) {
                    withContext(Dispatchers.Main) { onResult(null) }
                    return@launch
                }

                val info = UpdateInfo(
                    versionCode = serverVersionCode,
                    versionName = json.optString("versionName", ""),
                    apkUrl = json.optString("apkUrl", ""),
                    changelog = json.optString("changelog", ""),
                    forceUpdate = json.optBoolean("forceUpdate", false)
                )

                // Only https APK links are accepted; an empty or plain http URL reports no update.
                if (info.apkUrl.isBlank() || !info.apkUrl.startsWith("https://", ignoreCase = true)) {
                    withContext(Dispatchers.Main) { onResult(null) }
                    return@launch
                }

                withContext(Dispatchers.Main) { onResult(info) }
            } catch (e: Exception) {
                Log.w(TAG, "检查更新失败: ${e.message}")
                withContext(Dispatchers.Main) { onResult(null) }
            }
        }
    }

    fun showUpdateDialog(activity: Activity, info: UpdateInfo) {
        try {
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            val view = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null)
            dialog.setContentView(view)
            // A forced update cannot be closed by the back key or an outside tap.
            dialog.setCanceledOnTouchOutside(!info.forceUpdate)
            dialog.setCancelable(!info.forceUpdate)

            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setDimAmount(0.5f)
                setGravity(Gravity.CENTER)
                attributes?.let { lp ->
                    lp.width = (320 * activity.resources.displayMetrics.density).toInt()
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    attributes = lp
                }
            }

            dialog.show()

            view.findViewById<TextView>(R.id.updateVersion)?.text = "v${info.versionName}"
            view.findViewById<TextView>(R.id.updateChangelog)?.text = info.changelog

            // In forced mode the later button only shows a toast and leaves the dialog open;
            // otherwise it stores the version as skipped and dismisses.
            if (info.forceUpdate) {
                view.findViewById<TextView>(R.id.updateLater)?.apply {
                    text = "退出应用"
                    setOnClickListener {
                        Toast.makeText(activity, "请更新后使用", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                view.findViewById<TextView>(R.id.updateLater)?.setOnClickListener {
                    skipPrefs.edit().putInt("skip_version", info.versionCode).apply()
                    dialog.dismiss()
                }
            }

            view.findViewById<TextView>(R.id.updateDownload)?.setOnClickListener {
                // 运行时请求 POST_NOTIFICATIONS 权限（API 33+）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val hasPermission = ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED

                    // The dialog stays visible while the system prompt is up; startDownload
                    // dismisses it once the result arrives.
                    if (!hasPermission) {
                        // 保存待执行的下载信息，权限结果回调中恢复
                        pendingDialog = dialog
                        pendingInfo = info
                        pendingActivity = activity
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            NOTIFICATION_PERMISSION_CODE
                        )
                        // 弹窗暂时保持显示，等权限结果回来
                        return@setOnClickListener
                    }
                }
                startDownload(activity, dialog, info)
            }
        } catch (e: Exception) {
            Log.e(TAG, "显示更新对话框失败: ${e.message}")
        }
    }

    /** 权限结果回调：无论允不允许，都进入下载流程 */
    fun handleNotificationPermissionResult() {
        // Proceeds whether permission was granted or denied, and does nothing when no download is
        // pending. Clearing the fields before starting means a repeated callback cannot start a
        // second download.
        val activity = pendingActivity
        val info = pendingInfo
        val dialog = pendingDialog
        if (activity != null && info != null) {
            pendingActivity = null
            pendingInfo = null
            pendingDialog = null
            startDownload(activity, dialog, info)
        }
    }

    /** 执行实际的下载与安装 */
    private fun startDownload(activity: Activity, dialog: Dialog?, info: UpdateInfo) {
        // Dismissing first keeps a forced dialog out of the way during the download; the failure
        // path shows it again.
        dialog?.dismiss()
        Toast.makeText(activity, "开始下载更新...", Toast.LENGTH_SHORT).show()

        // This coroutine is not tied to the activity's lifecycle, which is why the failure path
        // checks isDestroyed before showing the dialog again.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL(info.apkUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 15000
                conn.connect()

                // Falls back to internal storage when external files are unavailable; the fixed
                // file name means each download overwrites the last.
                val downloadDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: appContext.filesDir
                val apkFile = File(downloadDir, "obvotor-recorder-update.apk")

                try {
                    conn.inputStream.use { input ->
                        FileOutputStream(apkFile).use { output -> input.copyTo(output) }
                    }
                } finally {
                    conn.disconnect()
                }

                withContext(Dispatchers.Main) {
                    // Runs on the main thread because it starts an activity and may show a toast.
                    installApk(activity, apkFile)
                }
            } catch (e: Exception) {
                Log.e(TAG, "下载失败: ${e.message}")
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    if (info.forceUpdate && !activity.isDestroyed) dialog?.show()
                }
            }
        }
    }

    private fun installApk(activity: Activity, file: File) {
        try {
            // FileProvider throws unless a provider with this authority is declared and exposes
            // the download directory; that exception lands in the catch below as a toast.
            val uri: Uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, and NEW_TASK starts it
                // as its own task.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "安装失败: ${e.message}")
            Toast.makeText(activity, "安装失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
