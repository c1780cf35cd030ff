/*
 * Covers the account-security pages: QQ binding, password change by old password or by SMS code,
 * and the login log. Menus are reached through the RecyclerView rows of the security or reset
 * page; tap clicks a row and returns the intent it started, which the test then launches itself.
 * noPassword creates and switches to a user without a password, which routes the password row to
 * the SMS page. Results of child pages are fed back by hand with receiveResult.
 */
package com.brinonia.app.pages.user.setting.security

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.pages.*
import com.brinonia.app.util.PrefsStore
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import stubs.server.LoginLog

class SecurityPagesTest : AppTest() {
    /**
     * The phone number both for the created user and for the phone_number preference.
     */
    private val phone = "13800138000"

    /**
     * Creates a user with a null password, switches to it and stores the phone number, which the
     * SMS page shows masked.
     */
    private fun noPassword() = server.users.getValue(server.createUser(phone, null).also {
        use(it)
        PrefsStore.saveString(app, "phone_number", phone)
    })

    /**
     * Looks for the security page's menu list first and falls back to the reset page's list.
     */
    private fun menus(a: Activity) = a.findViewById<RecyclerView>(R.id.user_security_menus) ?: a.findViewById(R.id.reset_pass_menus)

    /**
     * Clicks the item box of the given row and returns the intent that the click started.
     */
    private fun tap(a: Activity, position: Int): Intent = menus(a).row(position).click(R.id.adapter_menu_item_box).let { nextStarted()!! }


    @Test
    fun bindsAndUnbindsQqWithTheTips() {
        val me = server.users.getValue(signIn())
        val security = launch(UserSecurityActivity::class.java)
        // Row 6 of the security menu is the QQ binding, with its tip before binding.
        assertTrue(waitFor { menus(security).row(6).text(R.id.adapter_menu_tip) == "未绑定" })
        val started = tap(security, 6)
        val a = launch(UserBindAccountActivity::class.java, started)
        assertTrue(waitFor { a.text(R.id.user_bind_tip) == "该账号未绑定QQ账号" })
        a.click(R.id.user_bind_submit)
        assertTrue(waitFor { a.text(R.id.user_bind_tip) == "该账号已与QQ账号 ${me.qqNick} 绑定" })
        assertEquals("绑定成功", toast())
        // Handing the bind page's result back to the security page makes row 6 show the QQ
        // nickname.
        shadowOf(security).receiveResult(started, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        assertTrue(waitFor { menus(security).row(6).text(R.id.adapter_menu_tip) == me.qqNick })
        a.click(R.id.user_bind_submit)
        // Unbinding goes through a confirm dialog, and it clears the user's qq field on the
        // server.
        getLatestDialog().findViewById<android.view.View>(R.id.tv_ok).performClick()
        assertTrue(waitFor { a.text(R.id.user_bind_tip) == "该账号未绑定QQ账号" })
        assertEquals("" to "解除成功", me.qq to toast())
    }

    @Test
    fun resetsWithTheOldPassword() {
        val me = server.users.getValue(signIn())
        // For a user with a password, row 0 opens the reset page, and that page's row 2 opens the
        // old-password form.
        val root = launch(ResetPassActivity::class.java, tap(launch(UserSecurityActivity::class.java), 0))
        val a = launch(ResetPassPassActivity::class.java, tap(root, 2))
        a.input(R.id.reset_pass_old_pass, "wrong")
        a.input(R.id.reset_pass_new_pass, "newpass1")
        a.input(R.id.reset_pass_new_pass_confirm, "newpass1")
        a.click(R.id.head_end)
        // A wrong old password shows an error toast and leaves no loading dialog showing.
        assertTrue(waitFor { toast() == "原密码错误" })
        assertFalse(getLatestDialog().isShowing)
        a.input(R.id.reset_pass_old_pass, "pass1234")
        a.input(R.id.reset_pass_new_pass, "newpass1")
        a.input(R.id.reset_pass_new_pass_confirm, "newpass1")
        a.click(R.id.head_end)
        assertTrue(waitFor { a.isFinishing })
        assertEquals("修改成功" to "newpass1", toast() to me.password)
    }

    @Test
    fun resetsWithAnSmsCode() {
        val me = noPassword()
        val security = launch(UserSecurityActivity::class.java)
        val a = launch(ResetPassSmsActivity::class.java, tap(security, 0))
        // The phone is shown with +86, its first three and last four digits, and four masked
        // digits between.
        assertEquals("+86 138****8000", a.text(R.id.reset_pass_phone))
        a.click(R.id.reset_pass_get_code)
        assertTrue(waitFor { toast() == "验证码已发送" })
        a.sliderTask?.cancel()
        // The code is the one the stub server recorded for this phone.
        a.input(R.id.reset_pass_code, server.lastSmsCode(phone)!!)
        a.input(R.id.reset_pass_new_pass, "newpass1")
        a.input(R.id.reset_pass_new_pass_confirm, "newpass1")
        a.click(R.id.head_end)
        assertTrue(waitFor { a.isFinishing })
        assertEquals("newpass1", me.password)
        // Once the password is set through SMS, row 0 leads to the reset page instead of the SMS
        // page.
        assertEquals(ResetPassActivity::class.java.name, tap(security, 0).component?.className)
    }

    @Test
    fun passwordStatusIsAskedOnceThenKept() {
        val me = noPassword()
        val security = launch(UserSecurityActivity::class.java)
        assertEquals(ResetPassSmsActivity::class.java.name, tap(security, 0).component?.className)
        // The password is changed on the server only; row 0 still leads to the SMS page, so the
        // page keeps the status it read on first load.
        me.password = "set elsewhere"
        assertEquals(ResetPassSmsActivity::class.java.name, tap(security, 0).component?.className)
    }

    @Test
    fun loginLogPagesAndRefreshes() {
        val me = server.users.getValue(signIn())
        // Seventeen logs with rising timestamps; the first page shows 15 of them.
        repeat(17) { server.loginLogs += LoginLog(it + 1, me, "设备${it + 1}", it * 1000L) }
        val a = launch(UserLoginLogActivity::class.java)
        val list = a.findViewById<RecyclerView>(R.id.user_login_log_content)
        assertTrue(waitFor { list.count == 15 })
        a.findViewById<SmartRefreshLayout>(R.id.user_login_log_refresh).autoLoadMore()
        // Load-more shows all 17, with device 17 (the newest) at the top.
        assertTrue(waitFor { list.count == 17 && list.row(0).text(R.id.adapter_user_login_log_device) == "设备17" })
        a.findViewById<SmartRefreshLayout>(R.id.user_login_log_refresh).autoRefresh()
        // A refresh reloads from the first page, back to 15 rows.
        assertTrue(waitFor { list.count == 15 })
    }
}
