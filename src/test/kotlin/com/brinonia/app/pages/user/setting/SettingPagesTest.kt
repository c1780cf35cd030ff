/*
 * Covers the settings, feedback, about, news-settings and profile-edit pages. Tests change app
 * state through the cache directory, CacheStore and PrefsStore, then check what the pages display
 * and what reaches the stub server. Results from other screens (the chooser, the image picker, the
 * cropper) are passed back by hand: the launched child activity is finished and its result code
 * and intent are delivered to the parent with receiveResult. edit waits for the profile to load
 * before a test types into it.
 */
package com.brinonia.app.pages.user.setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.EditText
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.pages.*
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.common.ChooseActivity
import com.brinonia.app.util.CacheStore
import com.brinonia.app.util.PrefsStore
import com.fenmetro.hmage.picker.Hmage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import java.io.File

class SettingPagesTest : AppTest() {

    @Test
    fun settingsClearTheCacheAndSignOut() {
        signIn()
        // A 4096-byte file in the cache dir is shown as "4.00K"; clearing brings it to "0K".
        File(app.cacheDir, "junk").writeBytes(ByteArray(4096))
        val a = launch(UserSettingActivity::class.java)
        assertEquals("4.00K", a.text(R.id.user_setting_cache_value))
        a.click(R.id.user_setting_cache)
        assertEquals("0K", a.text(R.id.user_setting_cache_value))
        // These cache keys are expected to be removed by signing out.
        val userCaches = listOf("inv_code", "user_draft", "user_following_-1", "news_likes")
        userCaches.forEach { CacheStore.getInstance(app).put(it, "X") }
        a.click(R.id.activity_user_setting_login_out)
        assertEquals("登出成功", toast())
        assertEquals("", PrefsStore.getString(app, "token"))
        userCaches.forEach { assertNull(it, CacheStore.getInstance(app)[it]) }
        val next = nextStarted()!!
        assertEquals(AuthActivity::class.java.name, next.component?.className)
        // Sign-out starts the auth page with exactly CLEAR_TASK and NEW_TASK, so no signed-in
        // screen stays on the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
    }

    @Test
    fun feedbackNeedsContentAndSendsContactAndDevice() {
        signIn()
        // The stored device name is what the feedback sends as device_info.
        PrefsStore.saveString(app, "device", "Pixel 3")
        val a = launch(SettingFeedbackActivity::class.java)
        // Returns the resource id the submit button's background was created from, which shows
        // whether it is in its grey or its primary state.
        fun button() = shadowOf(a.findViewById<android.view.View>(R.id.feedback_submit).background).createdFromResId
        // Tapping submit with empty fields sends nothing and leaves the button grey.
        a.click(R.id.feedback_submit)
        assertEquals(R.drawable.bg_radius_grey, button())
        a.input(R.id.feedback_number, "13800138000")
        a.input(R.id.feedback_content_input, "很好用")
        assertEquals(R.drawable.bg_radius_primary, button())
        a.click(R.id.feedback_submit)
        assertTrue(waitFor { a.isFinishing })
        assertEquals("提交成功", toast())
        // The server must hold exactly one feedback entry, with the user id sent as a string.
        assertEquals(listOf(mapOf("user" to "${server.users.keys.single()}", "contact" to "13800138000", "content" to "很好用",
            "device_info" to "Pixel 3")), server.feedback)
    }

    @Test
    fun aboutChecksTheVersionDownloadsAndOpensPages() {
        // With the stub reporting version 91 the check shows its no-update toast; with 100 and
        // force it shows a dialog, and confirming starts an intent with the APK MIME type.
        server.setVersion(91)
        val a = launch(SettingAboutActivity::class.java)
        a.click(R.id.setting_about_version_box)
        assertTrue(waitFor { toast() == "暂无更新" })
        a.click(R.id.setting_about_privacy)
        // Privacy opens a page whose url extra is the server URL plus /privacy.
        assertEquals("${server.url}/privacy", nextStarted()?.getStringExtra("url"))
        server.setVersion(100, force = true)
        a.click(R.id.setting_about_version_box)
        waitFor { getLatestDialog()?.isShowing == true }
        getLatestDialog().findViewById<android.view.View>(R.id.tv_ok).performClick()
        assertEquals("application/vnd.android.package-archive", nextStarted()?.type)
    }

    @Test
    fun newsSettingsAreComingSoon() {
        val rows = launch(SettingNewsActivity::class.java).findViewById<RecyclerView>(R.id.user_setting_news)
        // The list shows four rows; tapping row 3 only shows the coming-soon toast.
        assertTrue(waitFor { rows.count == 4 })
        rows.row(3).performClick()
        assertEquals("敬请期待", toast())
    }

    /**
     * Launches the edit page and waits until the id field has text, which happens once the profile
     * has loaded.
     */
    private fun edit() = launch(UserEditActivity::class.java).also { a -> waitFor { a.text(R.id.activity_user_edit_id).isNotEmpty() } }

    /**
     * Passes by's result code and intent back to this activity as the answer to the intent it
     * started.
     */
    private fun Activity.answer(started: Intent, by: Activity) =
        shadowOf(this).receiveResult(started, shadowOf(by).resultCode, shadowOf(by).resultIntent)

    @Test
    fun editSavesGenderAvatarAndIntro() {
        val me = server.users.getValue(signIn())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val a = edit()
        a.click(R.id.activity_user_edit_gender_box)
        val left = launch(ChooseActivity::class.java, nextStarted()!!)
        // Leaving the chooser without a pick keeps the gender text unchanged.
        left.onBackPressed()
        a.answer(left.intent, left)
        assertEquals("保密", a.text(R.id.activity_user_edit_gender))
        a.click(R.id.activity_user_edit_gender_box)
        val choose = launch(ChooseActivity::class.java, nextStarted()!!)
        // Child 1 of the chooser sets the text shown below, and after saving the server stores
        // gender 1.
        choose.findViewById<ViewGroup>(R.id.activity_choose_box).getChildAt(1).performClick()
        choose.onBackPressed()
        a.answer(choose.intent, choose)
        assertEquals("女", a.text(R.id.activity_user_edit_gender))
        a.click(R.id.activity_user_edit_avatar_box)
        val picture = File(app.cacheDir, "p.png").apply { writeBytes(android.util.Base64.decode(PNG, 0)) }
        // The picker answer starts the cropper, and the cropper's result is passed back in turn.
        shadowOf(a).receiveResult(nextStarted(), Activity.RESULT_OK, Intent().putParcelableArrayListExtra("chosen", arrayListOf(Hmage(1, picture.path))))
        val crop = launch(CropImageActivity::class.java, nextStarted()!!)
        a.answer(crop.intent, crop)
        a.input(R.id.activity_user_edit_intro, "长".repeat(45))
        // Typing 45 characters leaves 40, so the field caps the intro at 40.
        assertEquals(40, a.text(R.id.activity_user_edit_intro).length)
        a.click(R.id.activity_user_edit_save)
        assertTrue(waitFor { toast() == "保存成功" })
        // After saving: gender 1, the 40-character intro, and an avatar URL under the server's
        // /files/ path, which shows the cropped image was uploaded.
        assertEquals(listOf<Any>(1, "长".repeat(40), true), listOf(me.gender, me.intro, me.avatar.startsWith("${server.url}/files/")))
        // A second save with only a new intro also reaches the server.
        a.input(R.id.activity_user_edit_intro, "再改")
        a.click(R.id.activity_user_edit_save)
        assertTrue(waitFor { me.intro == "再改" })
    }

    @Test
    fun nicknameChangesOnlyOnce() {
        val me = server.users.getValue(signIn())
        val a = edit()
        assertTrue(a.findViewById<EditText>(R.id.activity_user_edit_nickname).isEnabled)
        a.input(R.id.activity_user_edit_nickname, "新名字")
        a.click(R.id.activity_user_edit_save)
        assertTrue(waitFor { toast() == "保存成功" })
        // After one successful rename the nickname field is disabled, both on this page and on a
        // fresh launch.
        assertFalse(a.findViewById<EditText>(R.id.activity_user_edit_nickname).isEnabled)
        assertEquals("新名字", me.nickname)
        val again = edit()
        assertEquals("新名字", again.text(R.id.activity_user_edit_nickname))
        assertFalse(again.findViewById<EditText>(R.id.activity_user_edit_nickname).isEnabled)
    }

    companion object {
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAYAAACp8Z5+AAAAEklEQVR42mMwTpv5HxkzkC4AAJPoIxEwvdC2AAAAAElFTkSuQmCC"
    }
}
