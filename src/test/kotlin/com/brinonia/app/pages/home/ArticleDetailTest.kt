package com.brinonia.app.pages.home

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.models.ReportCreate
import com.brinonia.app.models.Repost
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.author.AuthorActivity
import com.brinonia.app.pages.common.ReportActivity
import com.brinonia.app.util.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ArticleDetailTest : AppTest() {
    private fun open(id: Long, vote: Boolean = false) = launch(HomeBrowseDetailActivity::class.java,
        Intent(app, HomeBrowseDetailActivity::class.java).putExtra("id", id).putExtra("showVoteResult", vote))
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun result(a: Activity) = shadowOf(a).resultIntent.let { it.getStringExtra("action") to it.getStringExtra("count") }

    @Test
    fun articleShowsLikesFollowsCollectsCommentsRepostsAndReports() {
        val author = server.createUser("13900000001")
        val id = server.addArticle(author, "标题", "<p>正文</p>")
        val me = signIn()
        val a = open(id)
        assertTrue(waitFor { text(a, R.id.browse_detail_title) == "标题" })
        assertEquals(listOf("用户0001", "评论(0)", "+ 关注"), listOf(text(a, R.id.browse_detail_head_start_nickname),
            text(a, R.id.browse_detail_comment_count), text(a, R.id.browse_detail_head_start_follow)))
        a.findViewById<View>(R.id.bottom_like_count).performClick()
        assertTrue(waitFor { text(a, R.id.bottom_like_count) == "1" })
        assertEquals("like" to "1", result(a))
        a.findViewById<View>(R.id.browse_detail_head_start_follow).performClick()
        assertTrue(waitFor { text(a, R.id.browse_detail_head_start_follow) == "已关注" })
        a.findViewById<View>(R.id.browse_detail_head_menu).performClick()
        a.tapIn("selector", "收藏")
        assertTrue(waitFor { server.collects.any { it.user.id == me && it.item.id == id } })
        a.findViewById<View>(R.id.bottom_comment_input).performClick()
        commentIn(a.supportFragmentManager, "好文")
        assertTrue(waitFor { result(a) == ("comment" to "1") })
        a.findViewById<View>(R.id.bottom_repost_count).performClick()
        val repost = shadowOf(a).nextStartedActivityForResult
        assertEquals(id, repost.intent.getParcelableExtra<Repost>("payload")!!.id)
        server.addPost(me, "").let { server.items.getValue(it).src = server.items.getValue(id) }
        shadowOf(a).receiveResult(repost.intent, Activity.RESULT_OK, Intent())
        assertTrue(waitFor { result(a) == ("repost" to "1") })
        a.findViewById<View>(R.id.browse_detail_head_menu).performClick()
        a.tapIn("selector", "举报")
        assertEquals(ReportActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<View>(R.id.browse_detail_head_start_nickname).performClick()
        assertEquals(author, nextStarted()!!.getLongExtra("userId", 0))
    }

    @Test
    fun ownArticleDeletesVoteResultShowsMissingCloses() {
        val me = signIn()
        val id = server.addArticle(me, "我的", "<p>正文</p>")
        val a = open(id)
        assertTrue(waitFor { text(a, R.id.browse_detail_title) == "我的" })
        a.findViewById<View>(R.id.browse_detail_head_menu).performClick()
        a.tapIn("selector", "删除")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ok).performClick()
        assertTrue(waitFor { a.isFinishing })
        assertEquals("已删除" to "delete", toast() to result(a).first)
        val missing = open(id)
        assertTrue(waitFor { missing.isFinishing })
        assertEquals("该文章不存在", toast())
    }
}
