/*
 * Runs the About settings screen: onCreate binds its views, wires click handlers and binds
 * DownloadService, and onDestroy unbinds only if that bind succeeded. The version row calls
 * checkVersion, which fetches version info and then does one of three things. It toasts that there
 * is nothing newer, shows an optional dialog that starts a background download, or shows a forced
 * dialog that also draws download progress in a bar. The service and privacy rows open
 * BrowserActivity on paths under the H5 base URL. The forced dialog's second callback and
 * fetchVersion's second callback both end the app through exitApp.
 */
package com.brinonia.app.pages.user.setting

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.VersionDialogs
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.pages.common.BrowserActivity
import com.brinonia.app.services.DownloadService
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils

class SettingAboutActivity : BaseAuthActivity() {
    private lateinit var backText: TextView
    private lateinit var versionLayout: LinearLayout
    private lateinit var versionText: TextView
    private lateinit var serviceText: TextView
    private lateinit var privacyText: TextView
    /**
     * Set only when onServiceConnected hands over the binder and null until then, so the download
     * calls below do nothing if the connection has not arrived yet.
     */
    private var downloadService: DownloadService? = null
    /**
     * Holds the result of bindService, checked in onDestroy so unbindService is called only for a
     * connection that was actually bound.
     */
    private var serviceBound = false
    var mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            var binder = iBinder as DownloadService.DownloadBinder
            downloadService = binder.service
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
        }
    }

    /**
     * On API 21 and up, finishAndRemoveTask finishes this activity and removes its task. On older
     * versions, finishAffinity finishes this activity and the ones below it in the task, and
     * System.exit then ends the process.
     */
    private fun exitApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask()
        } else {
            finishAffinity()
            System.exit(0)
        }
    }

    private fun findViewById() {
        backText = findViewById(R.id.activity_setting_about_back)
        versionLayout = findViewById(R.id.setting_about_version_box)
        versionText = findViewById(R.id.setting_about_version)
        serviceText = findViewById(R.id.setting_about_service)
        privacyText = findViewById(R.id.setting_about_privacy)
    }

    private fun init() {
        versionText.text = "v 2.0.911211"
    }

    private fun setListeners() {
        backText.setOnClickListener {
            finish()
        }
        versionLayout.setOnClickListener {
            checkVersion()
        }
        serviceText.setOnClickListener {
            val intent = Intent(this, BrowserActivity::class.java)
            intent.putExtra("url", "${CommonUtils.getH5Url()}/service")
            startActivity(intent)
        }
        privacyText.setOnClickListener {
            val intent = Intent(this, BrowserActivity::class.java)
            intent.putExtra("url", "${CommonUtils.getH5Url()}/privacy")
            startActivity(intent)
        }
    }

    private fun checkVersion() {
        VersionDialogs.fetchVersion(this, true, { response ->
            if (response == null) {
                return@fetchVersion
            }
            // Drops the response if the activity is already finishing, so no toast or dialog is
            // shown on a screen that is going away.
            if (isFinishing) return@fetchVersion
            var versionCode = 0
            try {
                versionCode = response.version_code
            } catch (t: Throwable) {
            }

            // Only version codes above 91 count as an update
            if (versionCode == 0 || versionCode <= 91) {
                DialogUtils.showToast(this, "暂无更新")
                return@fetchVersion
            }
            if (response.force_update) {
                VersionDialogs.showForceUpdateDialog(
                    this,
                    response,
                    {
                        // Creates the progress dialog; progressGray acts as the full-width track
                        // and progressPrimary as the bar that grows inside it.
                        val emptyDialog = DialogUtils.createEmptyDialog(this)
                        val progressLayout = emptyDialog.findViewById<View>(R.id.progressGray)
                        val progressBar = emptyDialog.findViewById<View>(R.id.progressPrimary)
                        progressLayout.measure(0, 0)
                        DialogUtils.showToast(this, "正在后台进行更新")
                        downloadService?.resolve(response.download_url, response.md5)
                        // Progress is read as 0 to 100, and the bar width is the track width times
                        // progress divided by 100. Multiplying first keeps integer division from
                        // rounding small values to 0: a 300 px track at 40 gives 120 px. A
                        // progress of 0 is skipped, and 100 closes the dialog.
                        downloadService?.setProgressListener { progress ->
                            if (progress != 0) {
                                val layoutParams =
                                    progressBar.layoutParams as ConstraintLayout.LayoutParams
                                // The width change is posted to the bar, so it runs on the UI
                                // thread whichever thread reports progress.
                                progressBar.post {
                                    layoutParams.width =
                                        progressLayout.width * progress / 100
                                    progressBar.layoutParams = layoutParams
                                }
                            }
                            if (progress == 100) {
                                emptyDialog.dismiss()
                            }
                        }
                    },
                    { exitApp() }
                )
            } else {
                // The optional path starts the same download with no progress dialog, and its
                // second callback does nothing, so the app keeps running.
                VersionDialogs.showOptionalUpdateDialog(
                    this,
                    response,
                    {
                        DialogUtils.showToast(this, "正在后台进行更新")
                        downloadService?.resolve(response.download_url, response.md5)
                    },
                    {}
                )
            }
        }, {
            // This second fetchVersion callback exits the app in the same way as the forced
            // dialog's second callback.
            exitApp()
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_about)
        findViewById()
        init()
        setListeners()
        // BIND_AUTO_CREATE creates the service if needed; downloadService is filled in later,
        // asynchronously, through mServiceConnection.
        serviceBound =
            bindService(Intent(this, DownloadService::class.java), mServiceConnection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (serviceBound) {
            unbindService(mServiceConnection)
        }
    }
}
