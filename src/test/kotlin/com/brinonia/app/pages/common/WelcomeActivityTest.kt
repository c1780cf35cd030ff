/*
 * Checks where the welcome screen sends the user and how the update path behaves. The @Before
 * grants camera, storage and foreground-service permissions, so no permission request stands
 * between launch and the next activity. Each routing test reads the next started activity. It
 * expects sign-in without a token and when the version check fails, main with a token, and sign-in
 * after an optional update is skipped.
 */
package com.brinonia.app.pages.common

import android.Manifest
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.main.MainActivity
import com.brinonia.app.services.DownloadService
import com.brinonia.app.util.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class WelcomeActivityTest : AppTest() {

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.FOREGROUND_SERVICE)

    @Test
    fun withoutTokenLandsOnSignIn() {
        launch(WelcomeActivity::class.java)
        assertEquals(AuthActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun failedVersionCheckStillLandsOnSignIn() {
        // Points the API base at a local address where the version check fails; the flow must
        // still reach sign-in.
        PrefsStore.saveString(app, "api_base_url", "http://127.0.0.1:1")
        launch(WelcomeActivity::class.java)
        assertEquals(AuthActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun withTokenLandsOnMain() {
        signIn()
        launch(WelcomeActivity::class.java)
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun newerOptionalVersionAsksAndSkipEnters() {
        // The server reports version 100 with a changelog; the dialog must show that changelog
        // text.
        server.setVersion(100, changelog = "修复问题")
        launch(WelcomeActivity::class.java)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("修复问题", dialog.findViewById<TextView>(R.id.tv_body).text.toString())
        // tv_no skips the optional update and continues on to sign-in.
        dialog.findViewById<TextView>(R.id.tv_no).performClick()
        assertEquals(AuthActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun downloadWithWrongMd5IsNotInstalled() {
        server.setVersion(100)
        val service = Robolectric.setupService(DownloadService::class.java)
        // The expected hash does not match the served file, so the service must toast the failure
        // and start no installer.
        service.resolve("${server.url}/files/app-100.apk", "0".repeat(32))
        waitFor { toast() == "更新下载失败" }
        assertEquals("更新下载失败", toast())
        // No activity is started, so no install screen is opened.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
