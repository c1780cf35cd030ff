/*
 * Tests WeChat sign-in under Robolectric. installWeChat installs a package that the SDK accepts as
 * WeChat. The test then taps the WeChat button in AuthActivity, checks the outgoing request, and
 * launches WXEntryActivity with a response built by answer(). The first answer leads to phone
 * binding before MainActivity. The second answer, with the same code, goes straight to
 * MainActivity. By then the server holds one user with a WeChat link and the bound phone.
 */
package com.brinonia.app.wxapi

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.auth.PHONE
import com.brinonia.app.pages.auth.bindPhone
import com.brinonia.app.pages.auth.tap
import com.brinonia.app.pages.main.MainActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import com.tencent.mm.opensdk.channel.a.a as Checksum

/** Puts the WeChat app, signed as the SDK expects, on the device. */
fun AppTest.installWeChat() {
    // Reads the SDK's private WX_APP_SIGNATURE field by reflection, so the installed package
    // carries the signature the SDK compares against.
    val sign = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        .apply { isAccessible = true }.get(null) as String
    shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = "com.tencent.mm"; it.signatures = arrayOf(Signature(sign)) })
}

class WXEntryActivityTest : AppTest() {

    /** The WeChat app's answer to the sign-in request, handed to the app as WeChat hands it. */
    private fun answer(code: String): Intent {
        // The same content string, SDK version 1 and package name go into both the message extras
        // and the checksum extra, so they must be changed together.
        val content = "weixin://sendresp"
        val resp = SendAuth.Resp().also { it.errCode = 0; it.code = code }
        // resp.toBundle writes the auth response, error code 0 and the given code, into the
        // extras.
        return Intent(app, WXEntryActivity::class.java).putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 1)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", Checksum.a(content, 1, "com.tencent.mm"))
    }

    @Test
    fun weChatBindsPhoneThenSignsIn() {
        installWeChat()
        server.createUser(PHONE)
        launch(AuthActivity::class.java).tap(R.id.auth_login_wechat)
        val request = nextStarted()!!
        assertEquals("com.tencent.mm", request.component?.packageName)
        // Rebuilds the request from the started intent's extras to check that it asks for the
        // snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", SendAuth.Req(request.extras).scope)

        launch(WXEntryActivity::class.java, answer("c1"))
        // The first answer leads to the phone-binding step. Once bindPhone has handled it, the
        // next screen is MainActivity.
        assertEquals(MainActivity::class.java.name, bindPhone(nextStarted()!!)?.component?.className)
        launch(WXEntryActivity::class.java, answer("c1"))
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        // Exactly one server user has a WeChat link, and its phone is the bound one.
        assertEquals(PHONE, server.users.values.single { it.wx.isNotEmpty() }.phone)
    }
}
