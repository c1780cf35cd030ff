/*
 * Exercises the article detail screen: likes, follows, collecting, comments, reposts, reports,
 * deletion and the vote result. open launches the screen for an id, and result reads the action
 * and count the screen puts in its result intent. hold long-presses a comment row and picks a menu
 * entry through the comment list fragment's child fragment manager, which is where that list shows
 * its menu. The shared helpers idle, tv, tap, tapIn, commentIn, okDialog and vote come from
 * HomeDetailTest.kt.
 */
package com.brinonia.app.pages.home

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.adapter.CommentAdapter
import com.brinonia.app.models.ReportCreate
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.util.PrefsStore
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ArticleDetailTest : AppTest() {
    private fun open(id: Long, vote: Boolean = false) = launch(HomeBrowseDetailActivity::class.java,
        Intent(app, HomeBrowseDetailActivity::class.java).putExtra("id", id).putExtra("showVoteResult", vote))
    /**
     * Returns the two extras as a pair; getStringExtra gives null for any extra the screen has not
     * set.
     */
    private fun result(a: Activity) = shadowOf(a).resultIntent.let { it.getStringExtra("action") to it.getStringExtra("count") }
    private fun HomeBrowseDetailActivity.list() = findViewById<RecyclerView>(R.id.comment_list_pager)
    private fun HomeBrowseDetailActivity.hold(i: Int, item: String) {
        // The idle lets the list lay the row out first; findViewByPosition returns null for rows
        // not on screen, and the !! turns that into a failure.
        idle(); list().layoutManager!!.findViewByPosition(i)!!.performLongClick()
        tapIn(item, supportFragmentManager.findFragmentById(R.id.obj_comment_list)!!.childFragmentManager)
    }

    @Test
    fun articleShowsLikesFollowsCollectsCommentsRepostsAndReports() {
        val author = server.createUser("13900000001")
        val id = server.addArticle(author, "标题", "<p>正文</p>")
        val me = signIn()
        val a = open(id)
        assertTrue(waitFor { a.tv(R.id.browse_detail_title) == "标题" })
        assertEquals(listOf("用户0001", "评论(0)", "+ 关注"), listOf(R.id.browse_detail_head_start_nickname,
            R.id.browse_detail_comment_count, R.id.browse_detail_head_start_follow).map { a.tv(it) })
        a.tap(R.id.bottom_like_count)
        // The like must show both in the count and in the result, as action like with count 1.
        assertTrue(waitFor { a.tv(R.id.bottom_like_count) == "1" && result(a) == ("like" to "1") })
        a.tap(R.id.browse_detail_head_start_follow)
        assertTrue(waitFor { a.tv(R.id.browse_detail_head_start_follow) == "已关注" })
        a.tap(R.id.browse_detail_head_menu)
        a.tapIn("收藏")
        assertTrue(waitFor { server.collects.any { it.user.id == me && it.item.id == id } })
        a.tap(R.id.bottom_comment_input)
        commentIn(a.supportFragmentManager, "好文")
        assertTrue(waitFor { result(a) == ("comment" to "1") })
        a.tap(R.id.bottom_repost_count)
        val repost = shadowOf(a).nextStartedActivityForResult
        // Before the repost request is answered, the server gets a post by me whose source is the
        // article, so one repost exists when the result arrives.
        server.addPost(me, "").let { server.items.getValue(it).src = server.items.getValue(id) }
        shadowOf(a).receiveResult(repost.intent, Activity.RESULT_OK, Intent())
        assertTrue(waitFor { result(a) == ("repost" to "1") })
        a.tap(R.id.browse_detail_head_menu)
        a.tapIn("举报")
        // The report screen receives a ReportCreate payload carrying the article id.
        assertEquals(id, shadowOf(a).nextStartedActivity.getParcelableExtra<ReportCreate>("payload")!!.id)
        a.tap(R.id.browse_detail_head_start_nickname)
        // Tapping the nickname opens the author's page, with the author's id passed as userId.
        assertEquals(author, nextStarted()!!.getLongExtra("userId", 0))
    }

    @Test
    fun ownArticleDeletesMissingClosesVoteResultShows() {
        val me = signIn()
        val id = server.addArticle(me, "我的", "<p>正文</p>")
        val a = open(id)
        assertTrue(waitFor { a.tv(R.id.browse_detail_title) == "我的" })
        a.tap(R.id.browse_detail_head_menu)
        a.tapIn("删除")
        // Confirms the delete prompt.
        okDialog()
        assertTrue(waitFor { a.isFinishing })
        assertEquals("已删除" to "delete", toast() to result(a).first)
        // Opening the deleted id again must finish with the not-found toast.
        val missing = open(id)
        assertTrue(waitFor { missing.isFinishing && toast() == "该文章不存在" })
        val voted = server.addArticle(server.createUser("13900000001"), "投票", "<p>x</p>", voting = true)
        vote(voted, R.id.vote_detail_praise_box)
        // Moves the server clock 25 hours ahead, so the voting period is over when the result is
        // requested.
        server.clock = { System.currentTimeMillis() + 25 * 3600_000L }
        use(me)
        open(voted, true)
        // With the one praise vote cast above, the result dialog must show 1.00.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(R.id.tv_vote_price)?.text == "1.00" })
    }

    @Test
    fun commentsPageExpandLikeCopyReportDeleteReplySort() {
        val other = server.createUser("13900000001")
        val id = server.addArticle(other, "标题", "<p>正文</p>")
        val me = signIn()
        // The article gets c0 with 34 replies, then c1 to c16 and one comment of mine, so it has
        // 18 top-level comments in all.
        val c0 = server.addComment(other, id, "c0")
        repeat(34) { server.addComment(other, id, "r$it", c0) }
        (1..16).forEach { server.addComment(other, id, "c$it") }
        server.addComment(me, id, "我的")
        val a = open(id)
        val ad = a.list().adapter as CommentAdapter
        fun row(i: Int): View { idle(); return a.list().layoutManager!!.findViewByPosition(i)!! }
        // The first page holds 16 rows: mine at row 0, then c16 down to c2.
        assertTrue(waitFor { ad.itemCount == 16 })
        a.findViewById<SmartRefreshLayout>(R.id.browse_detail_pager).autoLoadMore()
        // After loading more, c0 with its replies sits at row 17.
        assertTrue(waitFor { ad.itemCount == 19 })
        val more = { row(17).findViewById<android.widget.TextView>(R.id.adapter_comment_reply_load_more) }
        assertEquals("展开34条回复", more().text.toString())
        // Each expand click loads more replies: the count goes to 18, then 33, then all 34, after
        // which the control is hidden.
        for (n in listOf(18, 33, 34)) {
            assertEquals(View.VISIBLE, more().visibility)
            more().performClick()
            assertTrue(waitFor { ad.getComment(17).reply_overview.size == n })
        }
        assertEquals(View.GONE, more().visibility)
        row(1).findViewById<View>(R.id.adapter_comment_like).performClick()
        assertTrue(waitFor { server.cmts.any { it.content == "c16" && me in it.likes } })
        // Row 1 is c16, because row 0 is my own comment.
        a.hold(1, "复制")
        assertEquals("c16", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        a.hold(1, "举报")
        val report = shadowOf(a).nextStartedActivity.getParcelableExtra<ReportCreate>("payload")!!
        // A comment report carries type 1 with is_comment true.
        assertEquals(listOf(1, true), listOf(report.type, report.is_comment))
        // Row 0 is my own comment, which offers a delete entry.
        a.hold(0, "删除")
        okDialog()
        assertTrue(waitFor { server.cmts.single { it.content == "我的" }.deleted })
        // After the delete, row 0 is c16, so the reply is stored with c16 as its parent.
        row(0).performClick()
        commentIn(a.supportFragmentManager.findFragmentById(R.id.obj_comment_list)!!.childFragmentManager, "回复你")
        assertTrue(waitFor { server.cmts.any { it.content == "回复你" && it.parent?.content == "c16" } })
        a.tap(R.id.browse_detail_comment_order)
        a.tapIn("最热", a.supportFragmentManager.findFragmentById(R.id.obj_comment_list)!!.childFragmentManager)
        // Sorting by 最热 puts c16 first, since it was liked above, and c15 second.
        assertTrue(waitFor { ad.getComment(0).content == "c16" && ad.getComment(1).content == "c15" })
    }

    @Test
    fun failedCommentLikeRevertsAndSignedOutSeesSignIn() {
        val id = server.addArticle(signIn(), "标题", "<p>正文</p>")
        server.addComment(server.users.keys.first(), id, "我的")
        // Two screens load the same comment; b deletes it, so a's later like goes to a comment the
        // server no longer has.
        val a = open(id); val b = open(id)
        assertTrue(waitFor { a.list().adapter!!.itemCount == 2 && b.list().adapter!!.itemCount == 2 })
        b.hold(0, "删除")
        okDialog()
        assertTrue(waitFor { server.cmts.single().deleted })
        val c = (a.list().adapter as CommentAdapter).getComment(0)
        a.list().layoutManager!!.findViewByPosition(0)!!.findViewById<View>(R.id.adapter_comment_like).performClick()
        // The like is shown in the model at once, before the server answers.
        assertEquals(true to "1", c.like to c.likes)
        // When the request fails, the like flag and the count go back.
        assertTrue(waitFor { !c.like && c.likes == "0" })
        PrefsStore.saveString(app, "token", "")
        val out = open(id)
        // Signed out, the comment list shows a sign-in prompt that leads to AuthActivity.
        assertEquals(View.VISIBLE, out.findViewById<View>(R.id.comment_list_no_login).visibility)
        out.tap(R.id.comment_list_no_login)
        assertEquals(AuthActivity::class.java.name, shadowOf(out).nextStartedActivity.component!!.className)
    }
}
