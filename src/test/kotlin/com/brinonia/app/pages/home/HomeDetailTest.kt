/*
 * Defines screen-test helpers used in this package and others, then tests the vote detail and
 * average screens. idle runs queued main-looper work. tapIn and commentIn call it first, so a menu
 * or comment dialog just opened by a click exists before they look up its fragment by the tag
 * selector or comments. vote opens a vote screen, taps a box and waits until the server's vote
 * count has grown by exactly one.
 */
package com.brinonia.app.pages.home

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Helpers of the s8 screen tests
fun idle() = shadowOf(Looper.getMainLooper()).idle()
fun Activity.tv(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
/**
 * Clicks tv_ok on the most recent dialog; it throws if no dialog has been shown.
 */
fun okDialog() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ok).performClick()
/**
 * Searches depth first: this view if it is a TextView with exactly that text, else the first match
 * among the children in order, else null.
 */
fun View.find(t: String): View? = if (this is TextView && text.toString() == t) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(t) } }
/** Taps [text] in the menu ("selector") shown by [fm]. */
fun AppCompatActivity.tapIn(text: String, fm: FragmentManager = supportFragmentManager) {
    idle()
    // The selector fragment must be a DialogFragment whose dialog is showing, otherwise the cast
    // or the !! fails.
    var v = (fm.findFragmentByTag("selector") as DialogFragment).dialog!!.window!!.decorView.find(text)!!
    // The matched text may sit inside a clickable row, so the loop climbs parents until one has a
    // click listener; above the decor view the parent is no View, so the cast throws.
    while (!v.hasOnClickListeners()) v = v.parent as View
    v.performClick()
}
/** Writes [text] in the CommentDialog shown by [fm] and sends it. */
fun commentIn(fm: FragmentManager, text: String) {
    idle()
    val d = (fm.findFragmentByTag("comments") as DialogFragment).dialog!!
    d.findViewById<EditText>(R.id.comment_dialog_input).setText(text)
    d.findViewById<View>(R.id.comment_dialog_send).performClick()
}
fun AppTest.vote(id: Long, box: Int) = launch(VoteDetailActivity::class.java, Intent(app, VoteDetailActivity::class.java).putExtra("id", id)).also {
    // n is read before the tap, so the wait looks for exactly one new vote.
    val n = server.items.getValue(id).votes.size
    // Waits for the title, so the boxes belong to a loaded item before the tap.
    waitFor { it.tv(R.id.vote_detail_title).isNotEmpty() }
    it.tap(box)
    assertTrue(waitFor { server.items.getValue(id).votes.size == n + 1 })
}

class HomeDetailTest : AppTest() {
    @Test
    fun meiShowsOwnNegativeAsBlankBesideAverage() {
        val me = signIn(); val b = server.createUser("13900000002")
        val mine = server.addArticle(me, "我的", "<p>x</p>", voting = true)
        vote(server.addArticle(b, "他的", "<p>y</p>", voting = true), R.id.vote_detail_praise_box)
        use(b); vote(mine, R.id.vote_detail_tread_box); use(me)
        val a = launch(MeiDetailActivity::class.java)
        assertTrue(waitFor { a.tv(R.id.mei_num_avg_num) == "0.00" && a.tv(R.id.mei_current_num) == "_ _" })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mei_warning_tip).visibility)
    }

    @Test
    fun randomAfterOwnVoteShowsTheVoteButtons() {
        val me = signIn()
        val mine = server.addArticle(me, "我的", "<p>x</p>", voting = true)
        server.addArticle(server.createUser("13900000002"), "他的", "<p>y</p>", voting = true)
        val a = launch(VoteDetailActivity::class.java, Intent(app, VoteDetailActivity::class.java).putExtra("id", mine))
        assertTrue(waitFor { a.tv(R.id.vote_detail_title) == "我的" })
        // Random from my own article moves to the other voting article, whose praise box is
        // visible.
        a.tap(R.id.vote_detail_bottom_random)
        assertTrue(waitFor { a.tv(R.id.vote_detail_title) == "他的" })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.vote_detail_praise_box).visibility)
    }

    @Test
    fun voteOnceCollectCommentAndGoToNext() {
        val author = server.createUser("13900000002")
        val first = server.addArticle(author, "第一篇", "<p>正文</p>", voting = true)
        server.addArticle(author, "第二篇", "<p>正文</p>", voting = true)
        val me = signIn()
        val a = vote(first, R.id.vote_detail_praise_box)
        assertTrue(waitFor { toast() == "已投票成功" })
        // Right after voting, the remaining time shown starts with 23 hours.
        assertTrue(a.tv(R.id.vote_detail_time).startsWith("距离投票截止还有23小时"))
        // A second tap, on tread, is not counted: the stored votes still hold one vote with action
        // 0, from the praise tap.
        a.tap(R.id.vote_detail_tread_box)
        assertEquals(listOf(0), server.items.getValue(first).votes.values.map { it.action })
        a.tap(R.id.vote_detail_head_menu)
        a.tapIn("收藏")
        assertTrue(waitFor { server.collects.any { it.user.id == me && it.item.id == first } })
        a.tap(R.id.vote_detail_bottom_comment_box)
        commentIn(a.supportFragmentManager, "说得好")
        assertTrue(waitFor { toast() == "评论成功，投票结束后可查看" })
        // Random moves on to the other voting article.
        a.tap(R.id.vote_detail_bottom_random)
        assertTrue(waitFor { a.tv(R.id.vote_detail_title) == "第二篇" })
    }
}
