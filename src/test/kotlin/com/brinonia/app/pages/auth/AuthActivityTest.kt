/*
 * Tests the sign-in screens against the server. It covers SMS-code and password sign-in,
 * registration through an invitation code, the terms links, and the QQ path that binds a phone
 * first. SMS codes are read back from server.lastSmsCode, and nextStarted waits for each screen
 * the app opens. bindPhone is declared on AppTest so that any subclass can reuse the bind step.
 */
package com.brinonia.app.pages.auth

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.pages.common.BrowserActivity
import com.brinonia.app.pages.main.MainActivity
import com.brinonia.app.util.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Default phone for the accounts made in these tests.
 */
const val PHONE = "13800138000"

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

/** Fills AuthBindPhoneActivity, started by [intent], with [phone] and its SMS code; returns what it opens next. */
fun AppTest.bindPhone(intent: Intent, phone: String = PHONE): Intent? {
    // Checks that the intent targets the bind screen before launching it.
    assertEquals(AuthBindPhoneActivity::class.java.name, intent.component?.className)
    val b = launch(AuthBindPhoneActivity::class.java, intent)
    b.type(R.id.auth_bind_phone_number, phone)
    b.tap(R.id.auth_bind_get_code)
    // The code is read from the server only after the sent toast shows.
    waitFor { toast() == "验证码已发送" }
    b.type(R.id.auth_bind_phone_code, server.lastSmsCode(phone)!!)
    b.tap(R.id.auth_bind_submit)
    return nextStarted()
}

class AuthActivityTest : AppTest() {

    /**
     * Returns the code the server issued, after waiting until the get-code button's label starts
     * with "(5".
     */
    private fun requestCode(a: AuthActivity, phone: String = PHONE): String {
        a.type(R.id.auth_phone_number, phone)
        a.tap(R.id.auth_get_code)
        waitFor { a.findViewById<TextView>(R.id.auth_get_code).text.startsWith("(5") }
        return server.lastSmsCode(phone)!!
    }

    @Test
    fun smsSignIn() {
        server.createUser(PHONE)
        val a = launch(AuthActivity::class.java)
        a.type(R.id.auth_phone_number, "12800138000")
        // A malformed number is refused at once with a toast, so no wait is needed.
        a.tap(R.id.auth_get_code)
        assertEquals("手机号不正确", toast())
        val code = requestCode(a)
        assertEquals("验证码已发送", toast())
        // Picks a code that is sure to differ from the real one.
        a.type(R.id.auth_phone_code, if (code == "123456") "654321" else "123456")
        a.tap(R.id.auth_login)
        assertTrue(waitFor { toast() == "验证码错误或已过期" })
        a.type(R.id.auth_phone_code, code)
        a.tap(R.id.auth_login)
        // Success opens MainActivity, shows a toast, and stores the phone and a token with the
        // Bearer prefix.
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        assertEquals("登录成功", toast())
        assertEquals(PHONE, PrefsStore.getString(app, "phone_number"))
        assertTrue(PrefsStore.getString(app, "token").startsWith("Bearer "))
    }

    @Test
    fun signInButtonNeedsFullPhoneCodeAndTerms() {
        server.createUser(PHONE)
        val a = launch(AuthActivity::class.java)
        a.type(R.id.auth_phone_code, requestCode(a))
        val login = a.findViewById<TextView>(R.id.auth_login)
        val disabled = ContextCompat.getColor(a, R.color.text_disabled)
        // A number one digit short keeps the login label in the disabled color, and the tap that
        // follows must do nothing.
        a.type(R.id.auth_phone_number, PHONE.dropLast(1))
        assertEquals(disabled, login.currentTextColor)
        a.tap(R.id.auth_login)
        a.type(R.id.auth_phone_number, PHONE)
        // The terms box starts checked, so this tap unchecks it and the button goes back to
        // disabled.
        a.tap(R.id.auth_check)
        assertEquals(disabled, login.currentTextColor)
        a.tap(R.id.auth_login)
        // Neither disabled tap started a screen.
        assertNull(shadowOf(app).nextStartedActivity)
        // Checking the terms again lets the login go through.
        a.tap(R.id.auth_check)
        a.tap(R.id.auth_login)
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun registerThenInvitationCode() {
        // PHONE has no account here, so logging in registers it and leads to the invite screen.
        val inviter = server.createUser("13900139000")
        val a = launch(AuthActivity::class.java)
        a.type(R.id.auth_phone_code, requestCode(a))
        a.tap(R.id.auth_login)
        val next = nextStarted()!!
        assertEquals(AuthInviteActivity::class.java.name, next.component?.className)
        val b = launch(AuthInviteActivity::class.java, next)
        // An unknown code is refused with a toast.
        b.type(R.id.auth_invite_input, "ZZZZZZ")
        b.tap(R.id.auth_invite_submit)
        assertTrue(waitFor { toast() == "激活失败" })
        b.type(R.id.auth_invite_input, server.users.getValue(inviter).invCode)
        b.tap(R.id.auth_invite_submit)
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        // The newest user, the one just registered, is now active.
        assertTrue(server.users.values.last().active)
    }

    @Test
    fun passwordSignIn() {
        server.createUser(PHONE, "pass1234")
        val a = launch(AuthActivity::class.java)
        // Switches to phone-and-password mode.
        a.tap(R.id.auth_change_login_type)
        a.type(R.id.auth_account_phone_number, PHONE)
        a.type(R.id.auth_account_phone_pass, "wrong")
        a.tap(R.id.auth_login)
        assertTrue(waitFor { toast() == "密码错误" })
        a.type(R.id.auth_account_phone_pass, "pass1234")
        a.tap(R.id.auth_login)
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun termsOpenPrivacyAndService() {
        val tv = launch(AuthActivity::class.java).findViewById<TextView>(R.id.auth_protocol)
        val text = tv.text as Spanned
        // Clicks each link span in the terms text in order, waiting for the screen each one opens.
        val opened = text.getSpans(0, text.length, ClickableSpan::class.java).map { it.onClick(tv); nextStarted()!! }
        assertEquals(listOf(BrowserActivity::class.java.name, BrowserActivity::class.java.name), opened.map { it.component?.className })
        // Both links open the browser on pages under the server's base URL.
        assertEquals(listOf("${server.url}/privacy", "${server.url}/service"), opened.map { it.getStringExtra("url") })
    }

    @Test
    fun weiboIsComingSoon() {
        launch(AuthActivity::class.java).tap(R.id.auth_login_weibo)
        // Weibo login only shows a toast.
        assertEquals("敬请期待", toast())
    }

    @Test
    fun qqNewAccountBindsPhoneThenSignsIn() {
        val inviter = server.createUser("13900139000")
        launch(AuthActivity::class.java).tap(R.id.auth_login_qq)
        // A QQ login with no matching user goes to phone binding, then to the invite screen.
        val invite = bindPhone(nextStarted()!!)!!
        assertEquals(AuthInviteActivity::class.java.name, invite.component?.className)
        launch(AuthInviteActivity::class.java, invite).apply {
            type(R.id.auth_invite_input, server.users.getValue(inviter).invCode)
            tap(R.id.auth_invite_submit)
        }
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        // A second QQ login goes straight to the main screen.
        launch(AuthActivity::class.java).tap(R.id.auth_login_qq)
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        // Exactly one user carries a QQ id, and it is bound to PHONE.
        assertEquals(PHONE, server.users.values.single { it.qq.isNotEmpty() }.phone)
    }
}
