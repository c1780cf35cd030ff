/*
 * Runs the splash screen that decides where the app starts. onCreate closes duplicate instances,
 * stores a device name once, starts the permission check and binds DownloadService.
 * checkPermissions either requests missing permissions, whose result callback then calls
 * checkVersion, or calls checkVersion directly. checkVersion fetches the latest version and then
 * either shows a forced or optional update dialog that drives downloadService, or calls enter.
 * enter waits briefly, then opens MainActivity when a token is stored and AuthActivity otherwise.
 */
package com.brinonia.app.pages.common

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.WindowManager
import com.brinonia.app.R
import com.brinonia.app.api.VersionDialogs
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.main.MainActivity
import com.brinonia.app.services.DownloadService
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore
import com.umeng.message.UmengNotifyClickActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

/**
 * Extending UmengNotifyClickActivity lets this screen also receive notification-click intents
 * through onMessage.
 */
class WelcomeActivity : UmengNotifyClickActivity() {

    /**
     * Set only in onServiceConnected and null until the binding connects; every call on it uses
     * ?., so update actions taken before then do nothing.
     */
    private var downloadService: DownloadService? = null
    /**
     * Holds the result of bindService; onDestroy unbinds only when this is true.
     */
    private var bound = false

    /**
     * Filled by checkPermissions with permissions not yet granted; onRequestPermissionsResult
     * removes the entries that were granted.
     */
    private val pendingPermissions = arrayListOf<String>()
    private lateinit var device: String

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // The service must return a DownloadService.DownloadBinder from onBind; any other
            // binder makes this cast throw.
            downloadService = (iBinder as DownloadService.DownloadBinder).service
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
        }
    }

    private fun checkPermissions() {
        // On KitKat and older, no runtime permissions are requested and the version check runs at
        // once.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            checkVersion()
            return
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingPermissions.add(Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.FOREGROUND_SERVICE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingPermissions.add(Manifest.permission.FOREGROUND_SERVICE)
        }
        if (pendingPermissions.isNotEmpty()) {
            // Request code 999 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, pendingPermissions.toTypedArray(), 999)
        } else {
            checkVersion()
        }
    }

    private fun checkVersion() {
        // Fetched silently: on error or a null result, nothing is shown and enter is called; on a
        // finishing activity, enter is not called from here.
        VersionDialogs.fetchVersion(this, silent = true, success = {
            if (it == null) {
                enter()
                return@fetchVersion
            }
            if (this.isFinishing) {
                return@fetchVersion
            }
            var versionCode = 0
            try {
                // Read inside try, so a failure leaves versionCode at 0, which the next check
                // treats as no update.
                versionCode = it.version_code
            } catch (e: Throwable) {
            }
            if (versionCode == 0 || versionCode <= 91) {
                enter()
                return@fetchVersion
            }
            PrefsStore.saveInt(this, "hasGuide", 1)
            if (it.force_update) {
                // The first callback starts the download and shows progress; the second exits the
                // app.
                VersionDialogs.showForceUpdateDialog(this, it, {
                    val dialog = DialogUtils.createEmptyDialog(this)
                    val primaryBar = dialog.findViewById<View>(R.id.progressPrimary)
                    val grayBar = dialog.findViewById<View>(R.id.progressGray)
                    grayBar.measure(0, 0)
                    DialogUtils.showToast(this, "正在后台进行更新")
                    downloadService?.resolve(it.download_url, it.md5)
                    downloadService?.setProgressListener { progress ->
                        if (progress != 0) {
                            val layoutParams =
                                (primaryBar.layoutParams as ConstraintLayout.LayoutParams)
                            primaryBar.post {
                                // The primary bar is scaled to the gray bar; for example, a 300 px
                                // gray bar at progress 40 gives 120 px. Running this in post reads
                                // the width after layout.
                                layoutParams.width = grayBar.width * progress / 100
                                primaryBar.layoutParams = layoutParams
                            }
                        }
                        // At 100 the dialog closes, but enter is not called on this path.
                        if (progress == 100) {
                            dialog.dismiss()
                        }
                    }
                }, {
                    exitApp()
                })
            } else {
                VersionDialogs.showOptionalUpdateDialog(this, it, {
                    DialogUtils.showToast(this, "正在后台进行更新")
                    // The download keeps running in the background while the app continues without
                    // waiting.
                    downloadService?.resolve(it.download_url, it.md5)
                    enter()
                }, {
                    enter()
                })
            }
        }, error = { enter() })
    }

    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An instance that is not the task root closes itself, so an already running task is not
        // restarted.
        if (!isTaskRoot) {
            finish()
            return
        }
        setContentView(R.layout.activity_splash)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // The device name is stored only once; a Build.MODEL longer than 16 characters is cut to
        // its first 15.
        if (PrefsStore.getString(this, "device").isEmpty()) {
            device = Build.MODEL
            if (device.length > 16) {
                device = device.substring(0, 15)
            }
            PrefsStore.saveString(this, "device", device)
        }
        checkPermissions()
        // Binding starts after checkPermissions, so the connection may not be ready when a dialog
        // button is pressed.
        bound = bindService(
            Intent(
                this,
                DownloadService::class.java
            ), serviceConnection, Context.BIND_AUTO_CREATE
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        if (bound) {
            unbindService(serviceConnection)
        }
    }

    override fun onMessage(intent: Intent?) {
        super.onMessage(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Granted entries are removed, but checkVersion runs whatever the request code or the
        // results.
        if (requestCode == 999) {
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    pendingPermissions.remove(permissions[i])
                }
            }
        }
        checkVersion()
    }

    /**
     * Runs on the main dispatcher after 1000 ms by default. The isFinishing check skips navigation
     * when the activity is already closing.
     */
    private fun enter(withDelay: Boolean = true) {
        GlobalScope.launch(Dispatchers.Main) {
            delay(if (withDelay) 1000 else 0)
            if (isFinishing) {
                return@launch
            }
            // A non-empty stored token sends the user to MainActivity; otherwise the user goes to
            // AuthActivity.
            if (PrefsStore.getString(this@WelcomeActivity, "token").isNotEmpty()) {
                val intent = Intent(baseContext, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
                return@launch
            }
            val intent = Intent(this@WelcomeActivity, AuthActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
    }

    private fun exitApp() {
        // Lollipop and newer finish and remove the task; older versions finish every activity in
        // the affinity and then end the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask()
        } else {
            finishAffinity()
            exitProcess(0)
        }
    }
}
