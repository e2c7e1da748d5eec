/*
 * Records audio to an .m4a file from a single screen: once permissions are granted it starts
 * recording on its own, and the record button then toggles between start and stop. Starting builds
 * a timestamped file, hands its path to an AudioEngine whose spectrum callback is relayed to the
 * view on the main thread, and only on success sets isRecording, startTime and the timer loop.
 * Stopping clears isRecording first, stops the engine before the file is published to the music
 * collection, then resets the screen. isRecording, startTime and outputPath are shared by the
 * timer, the stop path and onDestroy, and each resume runs an update check.
 */
package com.obvotor.recorder

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var recordButton: ImageButton
    private lateinit var timerText: TextView
    private lateinit var statusText: TextView
    private lateinit var spectrumView: SpectrumView

    private var audioEngine: AudioEngine? = null
    private var isRecording = false
    private var startTime: Long = 0
    private var outputPath: String? = null

    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Repaints the elapsed time every 200 ms while isRecording holds; for example, 125400 ms
     * elapsed gives minutes 2 and seconds 5, shown as "02:05". Polling faster than once a second
     * lets the shown second change within 200 ms of the real boundary.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (!isRecording) {
                // 录音已停止，不再运行
                return
            }
            val elapsed = System.currentTimeMillis() - startTime
            val minutes = (elapsed / 60000).toInt()
            val seconds = ((elapsed % 60000) / 1000).toInt()
            timerText.text = String.format("%02d:%02d", minutes, seconds)
            timerHandler.postDelayed(this, 200)
        }
    }

    /**
     * Created as a property initializer so it is registered before the activity starts, which
     * registerForActivityResult requires. The map holds only the permissions that were asked for,
     * and denying any one of them closes the activity.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.all { it.value }
        if (allGranted) {
            // 权限授予后，自动开始录音
            startAutoRecording()
        } else {
            Toast.makeText(this, "需要录音权限才能使用", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 设置状态栏为白色，图标为深色
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.white)
        // The light-status-bar flag switches the status bar icons to a dark colour so they stay
        // visible on the white bar.
        window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        initViews()
        // Runs after initViews because startAutoRecording posts to recordButton, which must
        // already be assigned.
        checkPermissions()
    }

    private fun initViews() {
        recordButton = findViewById(R.id.recordButton)
        timerText = findViewById(R.id.timerText)
        statusText = findViewById(R.id.statusText)
        spectrumView = findViewById(R.id.spectrumView)

        recordButton.setOnClickListener {
            if (isRecording) {
                stopRecording()
            } else {
                startRecording()
            }
        }
    }

    private fun checkPermissions() {
        val permissions = mutableListOf(Manifest.permission.RECORD_AUDIO)

        // Write permission is only needed on API 28 and below, where recordings go straight into
        // the public Music directory; newer versions write to cacheDir and then to the MediaStore.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        // Only missing permissions are requested; if none are missing, recording starts with no
        // dialog.
        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (permissionsToRequest.isNotEmpty()) {
            requestPermissionLauncher.launch(permissionsToRequest.toTypedArray())
        } else {
            // 权限已授予，开始自动录音
            startAutoRecording()
        }
    }

    private fun startAutoRecording() {
        // 投递到界面消息队列，稍后开始录音
        recordButton.post {
            // The start is deferred until the button's queued message runs, and this check
            // prevents a second start if a tap got there first.
            if (!isRecording) {
                startRecording()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 从后台返回前台时也检查更新
        checkForUpdates()
    }

    private fun startRecording() {
        // Blocks a second start while recording, which would otherwise replace audioEngine and
        // outputPath.
        if (isRecording) return

        // 停止之前的音频引擎
        audioEngine?.stop()

        // 生成输出文件路径
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The name changes once per second, so two starts within the same second produce the same
        // file name.
        val fileName = "ObvoTor_$timestamp.m4a"
        val outputFile = createOutputFile(fileName)

        if (outputFile == null) {
            Toast.makeText(this, "无法创建文件", Toast.LENGTH_SHORT).show()
            return
        }

        outputPath = outputFile.absolutePath

        // 初始化音频引擎
        val engine = AudioEngine().apply {
            onSpectrumData = { magnitudes ->
                runOnUiThread {
                    spectrumView.updateMagnitudes(magnitudes)
                }
            }
        }

        val started = engine.start(outputFile.absolutePath)

        // State changes only after engine.start reports success; on failure audioEngine,
        // isRecording and the timer are left as they were.
        if (started) {
            audioEngine = engine
            isRecording = true
            startTime = System.currentTimeMillis()

            // 更新 UI
            updateUI(isRecording = true)

            // 启动计时器
            startTimer()
        } else {
            Toast.makeText(this, "录音初始化失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun stopRecording() {
        if (!isRecording) return

        // Cleared first so that a queued timerRunnable returns without rescheduling itself, even
        // if it runs before stopTimer.
        isRecording = false

        // 先停止音频引擎，确保文件关闭
        audioEngine?.stop()
        audioEngine = null

        // 停止计时器
        stopTimer()

        // 复制文件到音乐目录（需要在音频引擎停止后）
        outputPath?.let { path ->
            val sourceFile = File(path)
            // A missing or empty file is not published, and on API 29+ its cache copy then stays
            // in place.
            if (sourceFile.exists() && sourceFile.length() > 0) {
                copyToMusicFolder(sourceFile)
            }
        }

        // 更新 UI
        updateUI(isRecording = false)

        // 更新状态文本
        val duration = (System.currentTimeMillis() - startTime) / 1000
        val minutes = duration / 60
        val seconds = duration % 60
        statusText.text = "已保存（${minutes}分${String.format("%02d", seconds)}秒）"

        // 重置计时器显示
        timerText.text = "00:00"

        // 清理路径
        outputPath = null

        // 清空频谱显示
        spectrumView.clear()
    }

    private fun createOutputFile(fileName: String): File? {
        // On API 29+ the file goes in the app cache and copyToMusicFolder later moves it into the
        // MediaStore; below that it is written directly into the public Music directory, which is
        // created if absent.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 先写入缓存目录
            File(cacheDir, fileName)
        } else {
            // Android 9 及以下直接保存到外部存储
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            File(dir, fileName)
        }
    }

    private fun copyToMusicFolder(sourceFile: File) {
        // API 29+ inserts a MediaStore row whose RELATIVE_PATH places the copy under Music and
        // streams the bytes into it; older versions only broadcast a media scan for the file
        // already written there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 需要复制文件
            try {
                // If any step below throws or nothing is copied, the cache file is left in place.
                val contentValues = ContentValues().apply {
                    put(MediaStore.Audio.Media.DISPLAY_NAME, sourceFile.name)
                    put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4")
                    put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC)
                    put(MediaStore.Audio.Media.SIZE, sourceFile.length())
                    put(MediaStore.Audio.Media.IS_PENDING, 0)
                }

                val uri = contentResolver.insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    contentValues
                )

                // copied holds the byte count from copyTo and is null when insert or
                // openOutputStream returns null, so the delete happens only when both succeed.
                val copied = uri?.let {
                    contentResolver.openOutputStream(it)?.use { out ->
                        sourceFile.inputStream().use { input ->
                            input.copyTo(out)
                        }
                    }
                }

                // 删除临时文件
                if (copied != null) sourceFile.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // Android 9 及以下，通知媒体库扫描
            sendBroadcast(
                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(sourceFile))
            )
        }
    }

    /**
     * The parameter shadows the field, so the screen follows the argument rather than the
     * activity's state; callers pass the value they have just set. The tint list is cleared only
     * in the recording branch.
     */
    private fun updateUI(isRecording: Boolean) {
        if (isRecording) {
            recordButton.setImageResource(R.drawable.ic_stop)
            recordButton.background = ContextCompat.getDrawable(this, R.drawable.bg_stop_button)
            recordButton.backgroundTintList = null
            spectrumView.visibility = android.view.View.VISIBLE
            statusText.text = "录音中..."
        } else {
            recordButton.setImageResource(R.drawable.ic_record)
            recordButton.background = ContextCompat.getDrawable(this, R.drawable.bg_record_button)
            spectrumView.visibility = android.view.View.GONE
            statusText.text = "点按录音"
        }
    }

    private fun startTimer() {
        timerHandler.post(timerRunnable)
    }

    private fun stopTimer() {
        // removeCallbacks drops only runs that are still queued; a run already executing is
        // stopped by its own isRecording check.
        timerHandler.removeCallbacks(timerRunnable)
    }

    private fun checkForUpdates() {
        // A dialog is shown only when the callback receives a non-null versionInfo.
        UpdateManager.getInstance(this).checkUpdate { versionInfo ->
            if (versionInfo != null) {
                UpdateManager.getInstance(this).showUpdateDialog(this, versionInfo)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 通知权限请求结果
        if (requestCode == UpdateManager.NOTIFICATION_PERMISSION_CODE) {
            // Only results with UpdateManager's request code are passed to it.
            UpdateManager.getInstance(this).handleNotificationPermissionResult()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops an active engine and removes the timer's queued runs; the file is not copied to
        // the music collection on this path.
        if (isRecording) {
            isRecording = false
            audioEngine?.stop()
        }
        timerHandler.removeCallbacks(timerRunnable)
    }
}
