package com.brinonia.app.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.content.FileProvider
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.FileHasher
import com.brinonia.app.util.NotificationHelper
import java.io.File
import java.net.URL

/**
 * 下载更新安装包：下载、校验 md5，通过 base.BaseFileProvider 交给安装程序。
 */
class DownloadService : Service() {

    inner class DownloadBinder : Binder() {
        val service: DownloadService
            get() = this@DownloadService
    }

    private val main = Handler(Looper.getMainLooper())
    private var progressListener: ((Int) -> Unit)? = null
    @Volatile
    private var cancelled = false

    override fun onBind(intent: Intent?): IBinder = DownloadBinder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // NotificationHelper's cancel action
        if (intent?.getStringExtra("action") == "cancel") {
            cancelled = true
            stopForeground(true)
        }
        return START_NOT_STICKY
    }

    fun setProgressListener(listener: (Int) -> Unit) {
        progressListener = listener
    }

    /**
     * Downloads url in the background; progress 0..100 goes to the listener and the notification
     * on the main thread. Only a file whose md5 matches is handed to the installer.
     */
    fun resolve(url: String, md5: String) {
        cancelled = false
        val file = File(cacheDir, "update.apk")
        progress(0)
        Thread {
            val ok = try {
                val conn = URL(url).openConnection()
                val total = conn.contentLength.toLong()
                conn.getInputStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var read = 0L
                        var last = 0
                        var len = input.read(buffer)
                        while (len > 0 && !cancelled) {
                            output.write(buffer, 0, len)
                            read += len
                            val percent = if (total > 0) (read * 100 / total).toInt() else 0
                            if (percent in (last + 1)..99) {
                                last = percent
                                progress(percent)
                            }
                            len = input.read(buffer)
                        }
                    }
                }
                !cancelled
            } catch (e: Exception) {
                false
            }
            main.post {
                if (cancelled) return@post
                progress(100)
                stopForeground(true)
                if (ok && FileHasher.fileDigest(file).equals(md5, true)) {
                    install(file)
                } else {
                    DialogUtils.showToast(this, "更新下载失败")
                }
            }
        }.start()
    }

    private fun progress(percent: Int) {
        main.post {
            if (cancelled) return@post
            progressListener?.invoke(percent)
            NotificationHelper.showProgress(this, "正在下载更新", percent)
        }
    }

    private fun install(file: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }
}
