package com.brinonia.app.pages.home

import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.util.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Helpers shared by the s8 screen tests. */
fun View.find(text: String): View? = if (this is TextView && this.text.toString() == text) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(text) } }

/** Taps the visible text in the dialog fragment shown under [tag]: the first clickable view holding it. */
fun AppCompatActivity.tapIn(tag: String, text: String, fm: android.support.v4.app.FragmentManager = supportFragmentManager) {
    shadowOf(Looper.getMainLooper()).idle()
    var v = (fm.findFragmentByTag(tag) as DialogFragment).dialog!!.window!!.decorView.find(text)!!
    while (!v.hasOnClickListeners()) v = v.parent as View
    v.performClick()
}

/** Writes [text] in the CommentDialog shown by [fm] and sends it. */
fun commentIn(fm: android.support.v4.app.FragmentManager, text: String) {
    shadowOf(Looper.getMainLooper()).idle()
    val d = (fm.findFragmentByTag("comments") as DialogFragment).dialog!!
    d.findViewById<EditText>(R.id.comment_dialog_input).setText(text)
    d.findViewById<View>(R.id.comment_dialog_send).performClick()
}

class HomeDetailTest : AppTest() {
    private fun use(id: Long) = server.tokenFor(id).let {
        PrefsStore.saveString(app, "token", "Bearer " + it.token); PrefsStore.saveString(app, "refresh_token", it.refreshToken)
    }

    private fun vote(id: Long, box: Int): VoteDetailActivity {
        val a = launch(VoteDetailActivity::class.java, Intent(app, VoteDetailActivity::class.java).putExtra("id", id))
        val n = server.items.getValue(id).votes.size
        waitFor { a.findViewById<TextView>(R.id.vote_detail_title).text.isNotEmpty() }
        a.findViewById<View>(box).performClick()
        assertTrue(waitFor { server.items.getValue(id).votes.size == n + 1 })
        return a
    }

    @Test
    fun meiShowsOwnNegativeAsBlankBesideAverage() {
        val me = signIn(); val b = server.createUser("13900000002")
        val mine = server.addArticle(me, "我的", "<p>x</p>", voting = true)
        vote(server.addArticle(b, "他的", "<p>y</p>", voting = true), R.id.vote_detail_praise_box)
        use(b); vote(mine, R.id.vote_detail_tread_box); use(me)
        val a = launch(MeiDetailActivity::class.java)
        val avg = a.findViewById<TextView>(R.id.mei_num_avg_num)
        assertTrue(waitFor { avg.text == "0.00" && a.findViewById<TextView>(R.id.mei_current_num).text == "_ _" })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mei_warning_tip).visibility)
    }

    @Test
    fun voteOnceCollectCommentAndGoToNext() {
        val author = server.createUser("13900000002")
        val first = server.addArticle(author, "第一篇", "<p>正文</p>", voting = true)
        server.addArticle(author, "第二篇", "<p>正文</p>", voting = true)
        val me = signIn()
        val a = vote(first, R.id.vote_detail_praise_box)
        assertTrue(waitFor { toast() == "已投票成功" })
        assertTrue(a.findViewById<TextView>(R.id.vote_detail_time).text.startsWith("距离投票截止还有23小时"))
        a.findViewById<View>(R.id.vote_detail_tread_box).performClick()
        val again = launch(VoteDetailActivity::class.java, Intent(app, VoteDetailActivity::class.java).putExtra("id", first))
        waitFor { again.findViewById<TextView>(R.id.vote_detail_title).text.isNotEmpty() }
        again.findViewById<View>(R.id.vote_detail_tread_box).performClick()
        assertEquals(listOf(0), server.items.getValue(first).votes.values.map { it.action })
        a.findViewById<View>(R.id.vote_detail_head_menu).performClick()
        a.tapIn("selector", "收藏")
        assertTrue(waitFor { server.collects.any { it.user.id == me && it.item.id == first } })
        a.findViewById<View>(R.id.vote_detail_bottom_comment_box).performClick()
        commentIn(a.supportFragmentManager, "说得好")
        assertTrue(waitFor { toast() == "评论成功，投票结束后可查看" })
        assertEquals("说得好", server.cmts.single { it.item.id == first }.content)
        a.findViewById<View>(R.id.vote_detail_bottom_random).performClick()
        assertTrue(waitFor { a.findViewById<TextView>(R.id.vote_detail_title).text == "第二篇" })
    }
}
