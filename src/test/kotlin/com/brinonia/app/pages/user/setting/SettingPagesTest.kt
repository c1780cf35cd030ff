package com.brinonia.app.pages.user.setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.pages.common.ChooseActivity
import com.brinonia.app.util.PrefsStore
import com.fenmetro.hmage.picker.Hmage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class SettingPagesTest : AppTest() {

    @Test
    fun feedbackNeedsContentAndSendsContactAndDevice() {
        signIn()
        PrefsStore.saveString(app, "device", "Pixel 3")
        val a = launch(SettingFeedbackActivity::class.java)
        val submit = a.findViewById<TextView>(R.id.feedback_submit)
        submit.performClick()
        assertEquals(R.drawable.bg_radius_grey, shadowOf(submit.background).createdFromResId)
        a.findViewById<EditText>(R.id.feedback_number).setText("13800138000")
        a.findViewById<EditText>(R.id.feedback_content_input).setText("很好用")
        assertEquals(R.drawable.bg_radius_primary, shadowOf(submit.background).createdFromResId)
        submit.performClick()
        assertTrue(waitFor { a.isFinishing })
        assertEquals("提交成功", toast())
        assertEquals(listOf(mapOf("user" to "${server.users.keys.single()}", "contact" to "13800138000", "content" to "很好用",
            "device_info" to "Pixel 3")), server.feedback)
    }

    @Test
    fun aboutSaysNoUpdateAndOpensPages() {
        server.setVersion(91)
        val a = launch(SettingAboutActivity::class.java)
        a.findViewById<android.view.View>(R.id.setting_about_version_box).performClick()
        assertTrue(waitFor { toast() == "暂无更新" })
        a.findViewById<TextView>(R.id.setting_about_privacy).performClick()
        assertEquals("${server.url}/privacy", nextStarted()?.getStringExtra("url"))
    }

    @Test
    fun aboutDownloadsAForcedUpdate() {
        server.setVersion(100, force = true)
        val a = launch(SettingAboutActivity::class.java)
        a.findViewById<android.view.View>(R.id.setting_about_version_box).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_ok).performClick()
        val install = nextStarted()
        assertEquals(Intent.ACTION_VIEW, install?.action)
        assertEquals("application/vnd.android.package-archive", install?.type)
    }

    private fun edit(): UserEditActivity =
        launch(UserEditActivity::class.java).also { a -> waitFor { a.text(R.id.activity_user_edit_id).isNotEmpty() } }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun editSavesGenderAvatarAndIntro() {
        val me = server.users.getValue(signIn())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val a = edit()
        a.findViewById<android.view.View>(R.id.activity_user_edit_gender_box).performClick()
        val choose = Robolectric.buildActivity(ChooseActivity::class.java, nextStarted()).setup().get()
        val box = choose.findViewById<android.view.ViewGroup>(R.id.activity_choose_box)
        box.getChildAt(1).performClick()
        choose.onBackPressed()
        shadowOf(a).receiveResult(choose.intent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)
        assertEquals("女", a.text(R.id.activity_user_edit_gender))

        a.findViewById<android.view.View>(R.id.activity_user_edit_avatar_box).performClick()
        val picture = File(app.cacheDir, "p.png").apply { writeBytes(android.util.Base64.decode(PNG, 0)) }
        shadowOf(a).receiveResult(nextStarted(), Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("chosen", arrayListOf(Hmage(1, picture.path))))
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, nextStarted()).setup().get()
        shadowOf(a).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        a.findViewById<EditText>(R.id.activity_user_edit_intro).setText("长".repeat(45))
        assertEquals(40, a.text(R.id.activity_user_edit_intro).length)
        a.findViewById<TextView>(R.id.activity_user_edit_save).performClick()
        assertTrue(waitFor { toast() == "保存成功" })
        assertEquals(1, me.gender)
        assertEquals("长".repeat(40), me.intro)
        assertTrue(me.avatar.startsWith("${server.url}/files/"))
    }

    @Test
    fun nicknameChangesOnlyOnce() {
        val me = server.users.getValue(signIn())
        var a = edit()
        val nick = a.findViewById<EditText>(R.id.activity_user_edit_nickname)
        assertTrue(nick.isEnabled)
        nick.setText("新名字")
        a.findViewById<TextView>(R.id.activity_user_edit_save).performClick()
        assertTrue(waitFor { toast() == "保存成功" })
        assertFalse(nick.isEnabled)
        assertEquals("新名字", me.nickname)
        a = edit()
        assertEquals("新名字", a.text(R.id.activity_user_edit_nickname))
        assertFalse(a.findViewById<EditText>(R.id.activity_user_edit_nickname).isEnabled)
    }

    companion object {
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAYAAACp8Z5+AAAAEklEQVR42mMwTpv5HxkzkC4AAJPoIxEwvdC2AAAAAElFTkSuQmCC"
    }
}
