/*
 * Exercises publishing against the stub server. It covers posts with picked images and a kept
 * draft, and articles with their save-draft dialog, link and image tools, preview and a
 * 300-character length rule. It also covers the pre-send screen that picks a board, and the helper
 * that splits marked-up content. A receiver records each publish or draft broadcast as its action
 * plus the type extra, so tests wait for strings such as publish0, publish1 or draft-1. picked
 * answers the activity's pending picker request with files it writes to the cache directory.
 */
package com.brinonia.app.pages.main.publish

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.support.v7.widget.GridLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.broadcasts.PublishBroadcast
import com.brinonia.app.components.RichEditText
import com.brinonia.app.models.PublishDraftModel
import com.brinonia.app.util.CacheStore
import com.fenmetro.hmage.picker.Hmage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class PublishTest : AppTest() {
    /**
     * Filled by the receiver from listen; each entry is the action followed by the type extra, or
     * -1 when no type is set.
     */
    private val got = mutableListOf<String>()
    /**
     * Registers a new receiver on each call, so a test calls it once; a second call would record
     * each broadcast twice.
     */
    private fun listen() = app.registerReceiver(object : android.content.BroadcastReceiver() {
        override fun onReceive(c: android.content.Context?, i: Intent?) { got += i!!.action + i.getIntExtra("type", -1) }
    }, IntentFilter("publish").apply { addAction("draft") })
    /**
     * Confirms the most recently shown dialog through its tv_ok view.
     */
    private fun dialogOk() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ok).performClick()
    private fun picked(a: Activity, limit: Int, vararg paths: String) {
        // Takes the request the activity started for a result, which must come from the click just
        // before this call.
        val req = shadowOf(a).nextStartedActivityForResult
        // The expected request code is 30927. The limit extra is 9 for a new post and 1 for an
        // article image.
        assertEquals(30927 to limit, req.requestCode to req.intent.getIntExtra("limit", 0))
        // Each path becomes a real three-byte file in the cache directory so an upload has content
        // to send. Ids are numbered from 1 in argument order, for example a.jpg gets 1 and b.jpg
        // gets 2.
        val chosen = ArrayList(paths.mapIndexed { i, p -> Hmage(i + 1L, File(app.cacheDir, p).apply { writeBytes(byteArrayOf(1, 2, 3)) }.path) })
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("chosen", chosen))
    }

    @Test
    fun newPostKeepsDraftUploadsImagesAndSends() {
        signIn(); listen()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Text typed into a first instance must appear in a second one, so the content is kept as
        // a draft between screens.
        launch(PublishPostActivity::class.java).findViewById<EditText>(R.id.publish_post_content).setText("今天")
        val a = launch(PublishPostActivity::class.java)
        assertEquals("今天", a.findViewById<EditText>(R.id.publish_post_content).text.toString())
        val grid = a.findViewById<GridLayout>(R.id.publish_post_photo)
        grid.getChildAt(0).performClick()
        picked(a, 9, "a.jpg", "b.jpg")
        // Two picked images plus one more grid child give 3. Deleting one leaves 2, so the sent
        // post carries a single image.
        assertEquals(3, grid.childCount)
        grid.getChildAt(0).findViewById<View>(R.id.publish_post_grid_item_iv_delete).performClick()
        assertEquals(2, grid.childCount)
        a.findViewById<View>(R.id.publish_post_send).performClick()
        // publish0 is the publish action with type 0, the type this test sees for a post.
        assertTrue(waitFor { "publish0" in got })
        val post = server.items.values.last()
        assertEquals("今天", post.content)
        assertEquals(1, post.images.size)
        assertTrue(post.images[0].startsWith(server.url + "/files/"))
        // Once the post is sent, no draft_post entry is left in the cache store.
        assertNull(CacheStore.getInstance(app)["draft_post"])
    }

    @Test
    fun newArticleSavesDraftOnLeavingAndLoadsIt() {
        signIn(); listen()
        val a = launch(PublishArticleActivity::class.java)
        a.findViewById<EditText>(R.id.publish_article_title).setText("标题")
        a.findViewById<RichEditText>(R.id.publish_article_text_content).setHtml("<p>正文</p>")
        // Leaving asks whether to save. Confirming stores a server draft, shows 保存成功 and sends the
        // draft broadcast with no type, recorded as draft-1.
        a.onBackPressed(); dialogOk()
        assertTrue(waitFor { a.isFinishing })
        assertEquals("保存成功", toast())
        assertTrue("draft-1" in got)
        val d = server.drafts.values.single()
        assertEquals("标题" to "<p>正文</p>", d.title to d.content)
        // Passing the draft's id reopens it, and the title and HTML body are loaded back.
        val b = launch(PublishArticleActivity::class.java, Intent(app, PublishArticleActivity::class.java).putExtra("id", d.id))
        assertTrue(waitFor { b.findViewById<EditText>(R.id.publish_article_title).text.toString() == "标题" })
        assertEquals("<p>正文</p>", b.findViewById<RichEditText>(R.id.publish_article_text_content).html)
    }

    @Test
    fun newArticleToolsPreviewAndSendWithLengthRule() {
        signIn(); listen()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val a = launch(PublishArticleActivity::class.java)
        val rich = a.findViewById<RichEditText>(R.id.publish_article_text_content)
        a.findViewById<View>(R.id.publish_article_link).performClick()
        val link = ShadowDialog.getLatestDialog()
        link.findViewById<EditText>(R.id.ev_name).setText("站点")
        // An address that is not a valid link is refused with a toast instead of being inserted.
        link.findViewById<EditText>(R.id.ev_address).setText("not a url")
        link.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals("请填写正确的链接", toast())
        a.findViewById<View>(R.id.publish_article_image).performClick()
        // The article image tool allows one image per pick; the upload is found on the server by
        // its three bytes.
        picked(a, 1, "c.jpg")
        assertTrue(waitFor { server.files.values.any { it.second.contentEquals(byteArrayOf(1, 2, 3)) } })
        // Fifty img tags reach the body's image limit, so the next pick is refused with a toast.
        rich.setHtml("<img src=\"x\">".repeat(50))
        a.findViewById<View>(R.id.publish_article_image).performClick()
        assertEquals("不能再添加更多图片", toast())
        a.findViewById<EditText>(R.id.publish_article_title).setText("标题")
        // 299 characters is one short of the 300 minimum, and the toast reports the current count.
        // At 300 characters the send goes on to a confirmation dialog.
        rich.setHtml("<p>" + "字".repeat(299) + "</p>")
        a.findViewById<View>(R.id.publish_article_preview).performClick()
        // The preview is a dialog fragment, so the main looper is idled to let the transaction run
        // before the lookup by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val preview = a.supportFragmentManager.findFragmentByTag("preview") as PublishPreviewDialog
        assertEquals("标题", preview.dialog.findViewById<TextView>(R.id.publish_preview_title).text.toString())
        preview.dismiss()
        a.findViewById<View>(R.id.publish_article_send).performClick()
        assertTrue(waitFor { toast() == "正文字数不得少于300字, 当前299" })
        rich.setHtml("<p>" + "字".repeat(300) + "</p>")
        a.findViewById<View>(R.id.publish_article_send).performClick()
        // This is not asserted; it only waits for the confirmation text before clicking OK.
        waitFor { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_body)?.text?.toString() == "确定要发布文章吗？" }
        dialogOk()
        assertTrue(waitFor { "publish1" in got })
        assertEquals("标题", server.items.values.last().title)
        // Publishing the article also leaves the server with no drafts.
        assertTrue(server.drafts.isEmpty())
    }

    @Test
    fun preSendShowsDraftAndSendsToChosenBoard() {
        signIn(); listen()
        server.addBoard("科技"); val board = server.addBoard("生活")
        // The body has an image under the server's files path and 300 characters; the test expects
        // the cover to be shown for it.
        val draft = PublishDraftModel("<p>开头</p><img src=\"${server.url}/files/x.jpg\">" + "字".repeat(300), "标题")
        val a = launch(PublishPreSendActivity::class.java, Intent(app, PublishPreSendActivity::class.java).putExtra("payload", draft))
        assertEquals("标题", a.findViewById<TextView>(R.id.publish_presend_title).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.publish_presend_cover).visibility)
        val list = a.findViewById<RecyclerView>(R.id.publish_presend_category)
        // Position 1 is the second board added, which the sent item must be filed under.
        assertTrue(waitFor { list.findViewHolderForAdapterPosition(1) != null })
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.publish_category_item_name).performClick()
        a.findViewById<View>(R.id.publish_presend_send).performClick()
        dialogOk()
        assertTrue(waitFor { "publish1" in got })
        assertEquals(board, server.items.values.last().board)
    }

    @Test
    fun splitContentPairsMarkersWithImages() {
        // Markers of the form '{n}' split the text. Here a and b become type-10 text parts, '{0}'
        // becomes a type-11 image part with source u, and '{1}' has no image in the list and
        // yields no part.
        val s = PublishHelper.splitContent("a'{0}'b'{1}'", arrayListOf("u"))
        assertEquals(listOf(10 to "a", 11 to "u", 10 to "b"), s.map { it.type to (it.imgContent?.src ?: it.content) })
    }
}
