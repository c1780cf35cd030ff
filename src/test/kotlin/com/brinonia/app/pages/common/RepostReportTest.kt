/*
 * Covers reposting and reporting a post. repost opens the repost screen with a payload whose
 * repost count is the string "4", types text and optionally ticks sync. After sending, it returns
 * the result intent once the activity has finished with RESULT_OK. Its asserts run inside, so each
 * call also checks that the source text was shown. The report test must run its steps in order,
 * because the last step relies on the report filed before it.
 */
package com.brinonia.app.pages.common

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.support.v7.widget.AppCompatSpinner
import android.view.View
import android.widget.EditText
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.models.ReportCreate
import com.brinonia.app.models.Repost
import com.brinonia.app.pages.home.idle
import com.brinonia.app.pages.home.tap
import com.brinonia.app.pages.home.tv
import com.fenmetro.hmage.picker.Hmage
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class RepostReportTest : AppTest() {
    private fun repost(id: Long, text: String, sync: Boolean): Intent {
        val a = launch(RepostActivity::class.java, Intent(app, RepostActivity::class.java).putExtra("payload", Repost(0, id, content = "原文", reposts = "4")))
        assertEquals("原文", a.tv(R.id.zanmsg_repost_source_content))
        a.findViewById<EditText>(R.id.zanmsg_repost_input).setText(text)
        if (sync) a.tap(R.id.zanmsg_repost_sync)
        a.tap(R.id.zanmsg_repost_send)
        assertTrue(waitFor { a.isFinishing && shadowOf(a).resultCode == Activity.RESULT_OK })
        return shadowOf(a).resultIntent
    }

    @Test
    fun repostPostsWithAndWithoutSyncAndReturnsCount() {
        val me = signIn()
        val post = server.addPost(server.createUser("13900000001"), "原文")
        val r = repost(post, "转一下", true)
        // The returned count is the payload's "4" plus one, which gives "5", alongside the action
        // and the post id.
        assertEquals(listOf("repost", post, "5"), listOf(r.getStringExtra("action"), r.getLongExtra("id", 0), r.getStringExtra("count")))
        repost(post, "再转", false)
        // Both reposts are stored as items by me with the post as source, but only the synced one
        // also adds a comment, so cmts holds just the first text.
        assertEquals(2, server.items.values.count { it.src?.id == post && it.author.id == me })
        assertEquals(listOf("转一下"), server.cmts.map { it.content })
    }

    @Test
    fun reportNeedsReasonSendsImagesAndIsOnlyOnce() {
        signIn()
        val post = server.addPost(server.createUser("13900000001"), "坏内容")
        val intent = Intent(app, ReportActivity::class.java).putExtra("payload", ReportCreate(post, 0, content = "坏内容"))
        val a = launch(ReportActivity::class.java, intent)
        idle()
        // Submitting before a reason is chosen is refused with a toast.
        a.tap(R.id.report_submit)
        assertEquals("请选择一个举报原因", toast())
        a.tap(R.id.report_create_img_1)
        // The image slot starts a picker for a result; the test answers that request with two
        // files.
        val req = shadowOf(a).nextStartedActivityForResult
        // Each chosen image is a real 8×8 JPEG in the cache dir, so the upload has bytes to send.
        val chosen = (1..2).map { i -> Hmage(i.toLong(), File(app.cacheDir, "r$i.jpg").apply {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, outputStream()) }.path) }
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("chosen", ArrayList(chosen)))
        // The system property is set only around setSelection and is cleared at once, so it does
        // not carry over into later tests.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // Spinner position 3 shows up in the server log as reason 2, as the log check below
        // expects.
        a.findViewById<AppCompatSpinner>(R.id.report_create_reason).setSelection(3)
        System.clearProperty("robolectric.useRealSpinnerSelection")
        a.findViewById<EditText>(R.id.report_create_desc).setText("抄袭")
        a.tap(R.id.report_submit)
        assertTrue(waitFor { a.findViewById<View>(R.id.report_result).visibility == View.VISIBLE })
        assertTrue(a.tv(R.id.report_result_content).startsWith("感谢"))
        // The log line records the type and post id, the reason, the description and the image
        // count.
        assertTrue(server.log.any { it.contains("on 0:$post reason 2: 抄袭 (2 images)") })
        // Opening the screen again with the same payload shows the already-reported result instead
        // of the form.
        val again = launch(ReportActivity::class.java, intent)
        assertTrue(waitFor { again.tv(R.id.report_result_content).startsWith("您已举报过") })
    }
}
