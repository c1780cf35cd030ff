/*
 * Drives the post detail screen under Robolectric against the server object inherited from
 * AppTest. Each test first seeds users and a post on that server. It then launches ZanmsgActivity
 * with the post id in the "id" extra and waits for the content text to load. After that it clicks
 * views and asserts on texts, server state, started activities and toasts. Most helpers click and
 * then idle the main looper, so posted work and dialog fragments settle before the next lookup.
 * Menu actions go through a bottom dialog found by fragment tag, so menu() opens it before pick()
 * searches its items.
 */
package com.brinonia.app.pages.zanmsg

import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.pages.common.ReportActivity
import com.brinonia.app.pages.home.HomeBrowseDetailActivity
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.fenmetro.hmage.browser.HmageBrowserGif
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ZanmsgActivityTest : AppTest() {
    private fun open(id: Long) = launch(ZanmsgActivity::class.java, Intent(app, ZanmsgActivity::class.java).putExtra("id", id))
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Returns the root view of the dialog fragment with this tag. The cast and the !! throw if no
     * such fragment is shown or its dialog has no window, which is why callers idle the looper
     * before calling it.
     */
    private fun dialog(m: FragmentManager, tag: String) = (m.findFragmentByTag(tag) as DialogFragment).dialog.window!!.decorView
    /**
     * Clicks the first direct child of the box whose label matches. A child that is itself a
     * TextView is compared directly; otherwise its R.id.menuItem TextView is used. first() throws
     * if no child matches.
     */
    private fun pick(root: View, box: Int, label: String) {
        val g = root.findViewById<ViewGroup>(box)
        (0 until g.childCount).map { g.getChildAt(it) }.first { (it as? TextView ?: it.findViewById<TextView>(R.id.menuItem))?.text == label }.performClick()
        idle()
    }
    private fun menu(a: ZanmsgActivity, label: String) {
        a.findViewById<View>(R.id.zanmsg_head_menu).performClick(); idle()
        pick(dialog(a.supportFragmentManager, "selector"), R.id.dialog_bottom_menu_operating_box, label)
    }

    @Test
    fun postShowsImagesFollowsLikesCollectsCommentsAndSorts() {
        val me = signIn()
        val other = server.createUser("13900000001")
        val id = server.addPost(other, "你好", listOf("${server.url}/files/a.jpg", "${server.url}/files/b.gif"))
        val a = open(id)
        assertTrue(waitFor { text(a, R.id.zanmsg_content) == "你好" })
        // With two images, the counter reads 1/2 on the first page.
        assertEquals("用户0001" to "1/2", text(a, R.id.zanmsg_nickname) to text(a, R.id.zanmsg_img_current))
        a.findViewById<ViewPager>(R.id.zanmsg_img_preview).currentItem = 1
        // On a GIF page the position counter is replaced by the GIF label.
        assertEquals("GIF", text(a, R.id.zanmsg_img_current))
        a.findViewById<View>(R.id.zanmsg_is_follow).performClick()
        assertTrue(waitFor { a.findViewById<View>(R.id.zanmsg_is_follow).visibility == View.GONE })
        assertEquals("已关注", text(a, R.id.zanmsg_head_is_follow))
        repeat(2) { a.findViewById<View>(R.id.bottom_like_count).performClick() }
        assertTrue(waitFor { text(a, R.id.bottom_like_count) == "1" })
        menu(a, "收藏")
        assertTrue(waitFor { server.collects.size == 1 })
        menu(a, "举报")
        assertEquals(ReportActivity::class.java.name, nextStarted()?.component?.className)
        a.findViewById<View>(R.id.bottom_comment_input).performClick(); idle()
        val c = dialog(a.supportFragmentManager, "comments")
        c.findViewById<EditText>(R.id.comment_dialog_input).setText("好")
        c.findViewById<View>(R.id.comment_dialog_repost).performClick()
        c.findViewById<View>(R.id.comment_dialog_send).performClick()
        assertTrue(waitFor { text(a, R.id.zanmsg_comment_count) == "评论(1)" })
        // The newest item on the server is the sent comment, and its author must be the signed-in
        // user.
        assertEquals(me, server.items.values.last().author.id)
        a.findViewById<View>(R.id.zanmsg_comment_order).performClick(); idle()
        val list = a.supportFragmentManager.findFragmentById(R.id.zanmsg_page_comment)!!
        // The sort selector is shown through the comment list fragment's child fragment manager,
        // not the activity's, so it is looked up there.
        pick(dialog(list.childFragmentManager, "selector"), R.id.dialog_bubble_context, "最热")
        assertEquals("最热", text(a, R.id.zanmsg_comment_order))
        // the GIF plays in the image browser
        server.files["b.gif"] = "image/gif" to android.util.Base64.decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==", 0)
        // The served bytes for b.gif are replaced before this click, so the browser tagged
        // Hmage_browse loads them when it opens. The test then waits until some browser page is an
        // HmageBrowserGif holding a GifDrawable.
        a.findViewById<ViewPager>(R.id.zanmsg_img_preview).getChildAt(1).performClick(); idle()
        val browser = a.supportFragmentManager.findFragmentByTag("Hmage_browse")!!.view as ViewPager
        assertTrue(waitFor { (0 until browser.childCount).any { (browser.getChildAt(it) as? HmageBrowserGif)?.drawable is GifDrawable } })
    }

    @Test
    fun aRepostIsReportedToTheCaller() {
        signIn()
        val id = server.addPost(server.createUser("13900000001"), "你好")
        val a = open(id)
        assertTrue(waitFor { text(a, R.id.zanmsg_content) == "你好" })
        a.findViewById<View>(R.id.bottom_repost_count).performClick()
        // Hands the activity started by the repost click a RESULT_OK with count "1", in place of
        // the screen it opened.
        shadowOf(a).receiveResult(nextStarted(), android.app.Activity.RESULT_OK, Intent().putExtra("count", "1"))
        waitFor { true }
        // The screen passes the repost on to its own caller as a result intent carrying action
        // "repost" and the returned count.
        assertEquals("repost" to "1", shadowOf(a).resultIntent.let { it.getStringExtra("action") to it.getStringExtra("count") })
    }

    @Test
    fun ownRepostOpensArticleDeletesAndMissingCloses() {
        val me = signIn()
        val id = server.addPost(me, "转发")
        // Turns the post into a repost by pointing its src at a newly added article, so the screen
        // shows that article's title.
        server.items.getValue(id).src = server.items.getValue(server.addArticle(me, "文章", "<p>正文</p>"))
        val a = open(id)
        assertTrue(waitFor { text(a, R.id.zanmsg_re_article_title) == "文章" })
        a.findViewById<View>(R.id.zanmsg_re_article_title).performClick()
        assertEquals(HomeBrowseDetailActivity::class.java.name, nextStarted()?.component?.className)
        menu(a, "删除")
        // Confirms the delete in the most recently shown dialog.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ok).performClick()
        assertTrue(waitFor { a.isFinishing })
        assertEquals("已删除", toast())
        // Opening the deleted id again finds no post, so the activity finishes itself with a
        // toast.
        val b = open(id)
        assertTrue(waitFor { b.isFinishing })
        assertEquals("该动态不存在", toast())
    }
}
