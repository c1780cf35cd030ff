/*
 * Drives HomeContentFragment inside a bare AppCompatActivity against the test server. It covers
 * paging to the end, the reload on a publish broadcast, the per-type feeds, and each row action
 * with its result. Each host call builds a new activity into a, so list, ad, row and menu always
 * read the latest host. The adapter's last item is a trailing row, not a post, and the counts
 * below include it.
 */
package com.brinonia.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.adapter.HomeAdapter
import com.brinonia.app.api.UserRepository
import com.brinonia.app.broadcasts.PublishBroadcast
import com.brinonia.app.models.ReportCreate
import com.brinonia.app.models.Repost
import com.brinonia.app.models.Zans
import com.brinonia.app.pages.home.idle
import com.brinonia.app.pages.home.okDialog
import com.brinonia.app.pages.home.tapIn
import com.brinonia.app.util.PrefsStore
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HomeContentFragmentTest : AppTest() {
    private lateinit var a: AppCompatActivity
    /**
     * commitNow attaches the fragment at once, so its views exist when host returns; userId is 0
     * by default.
     */
    private fun host(type: Int, user: Long = 0) = HomeContentFragment().also { f ->
        a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        f.arguments = Bundle().apply { putInt("type", type); putLong("userId", user) }
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
    }
    private val list get() = a.findViewById<RecyclerView>(R.id.smart_list)
    private val ad get() = list.adapter as HomeAdapter
    /**
     * Scrolling needs a layout pass, which idle runs; the !! fails the test if the row is still
     * not laid out.
     */
    private fun row(i: Int): View { list.scrollToPosition(i); idle(); return list.layoutManager!!.findViewByPosition(i)!! }
    /**
     * Opens the row's menu button, then taps the entry with the given text.
     */
    private fun menu(i: Int, item: String) { row(i).findViewById<View>(R.id.adapter_home_menu_btn).performClick(); a.tapIn(item) }
    /**
     * Reads the next activity started for result, so that a result can be fed back with
     * receiveResult.
     */
    private fun started() = shadowOf(a).nextStartedActivityForResult

    @Test
    fun feedsPageToTheEndAndTakeNewPublishes() {
        val me = signIn(); val other = server.createUser("13900000001")
        repeat(17) { server.addPost(other, "p$it") }
        val got = mutableListOf<Int>()
        host(-1).setOnLoadMoreListener { got += it }
        // The first page holds 15 of the 17 posts plus the trailing row.
        assertTrue(waitFor { ad.itemCount == 16 })
        val srl = a.findViewById<SmartRefreshLayout>(R.id.smart_list_pager)
        srl.autoLoadMore()
        // 18 is all 17 posts plus the trailing row.
        assertTrue(waitFor { ad.itemCount == 18 })
        srl.autoLoadMore()
        // After both loads, the listener must have reported exactly 1, 0, 1, 2 in that order.
        assertTrue(waitFor { got == listOf(1, 0, 1, 2) })
        val mine = server.addPost(me, "新动态")
        PublishBroadcast.send(app, 0)
        // The broadcast reloads the feed with the new post on top: 19 is 18 posts plus the
        // trailing row.
        assertTrue(waitFor { ad.itemCount == 19 && ad.getItemId(0) == mine })
        val art = server.addArticle(other, "文", "<p>x</p>")
        // Row 0 is the new own post.
        menu(0, "收藏")
        assertTrue(waitFor { server.collects.size == 1 })
        // As user other, type 0 shows a first page of 16, type 1 starts with the article, and type
        // 2 starts with the collected post; itemCount > 1 waits past the lone trailing row.
        for ((type, ok) in listOf<Pair<Int, () -> Boolean>>(0 to { ad.itemCount == 16 }, 1 to { ad.getItemId(0) == art }, 2 to { ad.getItemId(0) == mine })) {
            host(type, other)
            assertTrue(waitFor { ad.itemCount > 1 && ok() })
        }
        val quiet = server.createUser("13900000002")
        val profile = host(0, quiet)
        // A user with no posts shows only the trailing row.
        assertTrue(waitFor { ad.itemCount == 1 })
        server.addPost(quiet, "首条")
        // The forced reload picks up the new post and keeps the end marker as the last row.
        profile.loadData(true, true)
        assertTrue(waitFor { ad.itemCount == 2 })
        assertEquals("— 已经到达底线 —", row(1).findViewById<TextView>(R.id.adapter_pager_text).text.toString())
    }

    @Test
    fun rowsOpenLikeFollowReportShareImagesDeleteAndTakeResults() {
        val me = signIn(); val other = server.createUser("13900000001")
        // 141 characters, so the row cuts the text and adds "..." (checked below), plus one image
        // served by the server.
        val post = server.addPost(other, "图".repeat(141), listOf("${server.url}/files/a.jpg"))
        val art = server.addArticle(other, "文", "<p>x</p>")
        val own = server.addPost(me, "我的")
        // Waits until the account's own id is stored as self_id before the feed is hosted.
        UserRepository.fetchAuthorInfo(app, null, true, {}, {})
        assertTrue(waitFor { PrefsStore.getLong2(app, "self_id") == me })
        host(-1)
        // Post, article and own post, then the trailing row.
        assertTrue(waitFor { ad.itemCount == 4 })
        // Positions are looked up by id each time because deletes shift them; the trailing row is
        // skipped.
        fun at(id: Long) = (0 until ad.itemCount - 1).first { ad.getItemId(it) == id }
        fun tip() = row(at(post)).findViewById<TextView>(R.id.home_zanmsg_status_tip).text.toString()
        // Tapping the row starts the detail screen for result, with the post id.
        row(at(post)).performClick()
        val open = started()
        assertEquals(post, open.intent.getLongExtra("id", 0))
        // Like, then unlike: the tip counts 1, then 0.
        for (n in listOf(1, 0)) {
            row(at(post)).findViewById<View>(R.id.home_zanmsg_like).performClick()
            assertTrue(waitFor { tip() == "${n}赞 · 0评 · 0转" })
        }
        menu(at(post), "关注")
        // Following from the post's menu also marks the article row's author as followed, since
        // both share the same author.
        assertTrue(waitFor { server.follows.size == 1 && (ad.getItem(at(art)) as Zans).origin.author.following })
        assertEquals("图".repeat(141) + "...", row(at(post)).findViewById<TextView>(R.id.home_zanmsg_content).text.toString())
        menu(at(art), "举报")
        // Report starts a plain activity, while share below starts one for result.
        assertEquals(art, shadowOf(a).nextStartedActivity.getParcelableExtra<ReportCreate>("payload")!!.id)
        row(at(art)).findViewById<View>(R.id.home_zanmsg_share).performClick()
        assertEquals(art, started().intent.getParcelableExtra<Repost>("payload")!!.id)
        row(at(post)).findViewById<View>(R.id.adapter_home_avatar).performClick()
        assertEquals(other, shadowOf(a).nextStartedActivity.getLongExtra("userId", 0))
        // The first image opens a dialog fragment tagged Hmage_browse, which is dismissed so that
        // later clicks reach the list.
        row(at(post)).findViewById<ViewGroup>(R.id.home_zanmsg_images).getChildAt(0).performClick()
        idle()
        (a.supportFragmentManager.findFragmentByTag("Hmage_browse") as DialogFragment).dismiss()
        menu(at(own), "删除")
        okDialog()
        // 3 is the post, the article and the trailing row, and the server marks the own post
        // deleted.
        assertTrue(waitFor { ad.itemCount == 3 && server.items.getValue(own).deleted })
        // A like result from the detail screen takes its count from the string and is applied at
        // once, with no wait.
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, Intent().putExtra("id", post).putExtra("action", "like").putExtra("count", "5"))
        assertEquals("5赞 · 0评 · 0转", tip())
        row(at(art)).performClick()
        shadowOf(a).receiveResult(started().intent, Activity.RESULT_OK, Intent().putExtra("id", art).putExtra("action", "delete"))
        // A delete result removes the article, leaving the post and the trailing row.
        assertEquals(2, ad.itemCount)
    }
}
