package com.brinonia.app.pages.common

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.support.v7.widget.AppCompatSpinner
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.models.ReportCreate
import com.brinonia.app.models.Repost
import com.fenmetro.hmage.picker.Hmage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class RepostReportTest : AppTest() {
    private fun repost(id: Long, text: String, sync: Boolean): Intent? {
        val a = launch(RepostActivity::class.java, Intent(app, RepostActivity::class.java)
            .putExtra("payload", Repost(0, id, content = "原文", reposts = "4")))
        assertEquals("原文", a.findViewById<TextView>(R.id.zanmsg_repost_source_content).text.toString())
        a.findViewById<EditText>(R.id.zanmsg_repost_input).setText(text)
        if (sync) a.findViewById<View>(R.id.zanmsg_repost_sync).performClick()
        a.findViewById<View>(R.id.zanmsg_repost_send).performClick()
        waitFor { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        return shadowOf(a).resultIntent
    }

    @Test
    fun repostPostsWithAndWithoutSyncAndReturnsCount() {
        val me = signIn()
        val post = server.addPost(server.createUser("13900000001"), "原文")
        val result = repost(post, "转一下", true)!!
        assertEquals(listOf("repost", post, "5"), listOf(result.getStringExtra("action"), result.getLongExtra("id", 0), result.getStringExtra("count")))
        repost(post, "再转", false)
        assertEquals(2, server.items.values.count { it.src?.id == post && it.author.id == me })
        assertEquals(listOf("转一下"), server.cmts.filter { it.item.id == post }.map { it.content })
    }

    @Test
    fun reportNeedsReasonSendsImagesAndIsOnlyOnce() {
        signIn()
        val post = server.addPost(server.createUser("13900000001"), "坏内容")
        val intent = Intent(app, ReportActivity::class.java).putExtra("payload", ReportCreate(post, 0, content = "坏内容", image_count = 0))
        val a = launch(ReportActivity::class.java, intent)
        shadowOf(Looper.getMainLooper()).idle()
        a.findViewById<View>(R.id.report_submit).performClick()
        assertEquals("请选择一个举报原因", toast())
        a.findViewById<View>(R.id.report_create_img_1).performClick()
        val req = shadowOf(a).nextStartedActivityForResult
        val files = (1..2).map { File(app.cacheDir, "r$it.jpg").apply {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, outputStream()) } }
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("chosen", ArrayList(files.mapIndexed { i, f -> Hmage(i + 1L, f.path) })))
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        a.findViewById<AppCompatSpinner>(R.id.report_create_reason).setSelection(3)
        a.findViewById<EditText>(R.id.report_create_desc).setText("抄袭")
        a.findViewById<View>(R.id.report_submit).performClick()
        val result = a.findViewById<View>(R.id.report_result)
        assertTrue(waitFor { result.visibility == View.VISIBLE })
        assertTrue(a.findViewById<TextView>(R.id.report_result_content).text.startsWith("感谢"))
        assertTrue(server.log.any { it.contains("on 0:$post reason 2: 抄袭 (2 images)") })
        val again = launch(ReportActivity::class.java, intent)
        assertTrue(waitFor { again.findViewById<View>(R.id.report_result).visibility == View.VISIBLE })
        assertTrue(again.findViewById<TextView>(R.id.report_result_content).text.startsWith("您已举报过"))
    }
}
