package com.brinonia.app.pages.user.setting.security

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.util.PrefsStore
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.LoginLog
import stubs.server.User

class SecurityPagesTest : AppTest() {
    companion object {
        const val PHONE = "13800138000"
    }


    private fun noPassword(): User {
        val id = server.createUser(PHONE, null)
        PrefsStore.saveString(app, "token", "Bearer " + server.tokenFor(id).token)
        PrefsStore.saveString(app, "phone_number", PHONE)
        return server.users.getValue(id)
    }

    private fun menus(a: Activity) = a.findViewById<RecyclerView>(R.id.user_security_menus)

    private fun tap(a: Activity, position: Int): Intent {
        menus(a).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.adapter_menu_item_box).performClick()
        return nextStarted()!!
    }

    private fun tip(a: Activity, position: Int) =
        menus(a).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.adapter_menu_tip).text.toString()

    @Test
    fun bindsAndUnbindsQqWithTheTips() {
        val me = server.users.getValue(signIn())
        val security = launch(UserSecurityActivity::class.java)
        assertTrue(waitFor { tip(security, 6) == "未绑定" })
        val started = tap(security, 6)
        val a = Robolectric.buildActivity(UserBindAccountActivity::class.java, started).setup().get()
        val tip = a.findViewById<TextView>(R.id.user_bind_tip)
        assertTrue(waitFor { tip.text.toString() == "该账号未绑定QQ账号" })
        a.findViewById<TextView>(R.id.user_bind_submit).performClick()
        assertTrue(waitFor { tip.text.startsWith("该账号已与QQ账号 QQ用户") })
        assertEquals("绑定成功", toast())
        shadowOf(security).receiveResult(started, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        assertTrue(waitFor { tip(security, 6) == me.qqNick })
        a.findViewById<TextView>(R.id.user_bind_submit).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_ok).performClick()
        assertTrue(waitFor { tip.text.toString() == "该账号未绑定QQ账号" })
        assertEquals("解除成功", toast())
        assertEquals("", me.qq)
    }

    @Test
    fun resetsWithTheOldPassword() {
        val me = server.users.getValue(signIn())
        val security = launch(UserSecurityActivity::class.java)
        val root = Robolectric.buildActivity(ResetPassActivity::class.java, tap(security, 0)).setup().get()
        val a = Robolectric.buildActivity(ResetPassPassActivity::class.java, tap(root, 2)).setup().get()
        a.findViewById<EditText>(R.id.reset_pass_old_pass).setText("pass1234")
        a.findViewById<EditText>(R.id.reset_pass_new_pass).setText("newpass1")
        a.findViewById<EditText>(R.id.reset_pass_new_pass_confirm).setText("newpass1")
        a.findViewById<View>(R.id.head_end).performClick()
        assertTrue(waitFor { a.isFinishing })
        assertEquals("修改成功", toast())
        assertEquals("newpass1", me.password)
    }

    @Test
    fun resetsWithAnSmsCode() {
        val me = noPassword()
        val security = launch(UserSecurityActivity::class.java)
        val a = Robolectric.buildActivity(ResetPassSmsActivity::class.java, tap(security, 0)).setup().get()
        assertEquals("+86 138****8000", a.findViewById<TextView>(R.id.reset_pass_phone).text)
        a.findViewById<View>(R.id.reset_pass_get_code).performClick()
        assertTrue(waitFor { toast() == "验证码已发送" })
        a.findViewById<EditText>(R.id.reset_pass_code).setText(server.lastSmsCode(PHONE))
        a.findViewById<EditText>(R.id.reset_pass_new_pass).setText("newpass1")
        a.findViewById<EditText>(R.id.reset_pass_new_pass_confirm).setText("newpass1")
        a.sliderTask?.cancel()
        a.findViewById<View>(R.id.head_end).performClick()
        assertTrue(waitFor { a.isFinishing })
        assertEquals("newpass1", me.password)
        assertEquals(1, PrefsStore.getInt2(app, "${PHONE}_password_status"))
        assertEquals(ResetPassActivity::class.java.name, tap(security, 0).component?.className)
    }

    @Test
    fun passwordStatusIsAskedOnceThenKept() {
        val me = noPassword()
        val security = launch(UserSecurityActivity::class.java)
        assertEquals(ResetPassSmsActivity::class.java.name, tap(security, 0).component?.className)
        me.password = "set elsewhere"
        assertEquals(ResetPassSmsActivity::class.java.name, tap(security, 0).component?.className)
    }

    @Test
    fun loginLogPagesAndRefreshes() {
        val me = server.users.getValue(signIn())
        repeat(17) { server.loginLogs += LoginLog(it + 1, me, "设备${it + 1}", it * 1000L) }
        val a = launch(UserLoginLogActivity::class.java)
        val list = a.findViewById<RecyclerView>(R.id.user_login_log_content)
        assertTrue(waitFor { list.adapter?.itemCount == 15 })
        val refresh = a.findViewById<SmartRefreshLayout>(R.id.user_login_log_refresh)
        refresh.autoLoadMore()
        assertTrue(waitFor { list.adapter?.itemCount == 17 })
        refresh.autoRefresh()
        assertTrue(waitFor { list.adapter?.itemCount == 15 })
    }
}
