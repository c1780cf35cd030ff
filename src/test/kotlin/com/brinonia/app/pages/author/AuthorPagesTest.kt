/*
 * Tests the author pages: another user's profile with follow, unfollow and chat, and the followers
 * and following lists with their relation labels and paging. follow writes Follow records straight
 * into the server with rising stamps, so list order is fixed. Each list ends with a trailing row,
 * which the counts include and the row reads skip.
 */
package com.brinonia.app.pages.author

import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.pages.*
import com.brinonia.app.pages.news.NewsConversationsActivity
import com.brinonia.app.util.PrefsStore
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import stubs.server.Follow

class AuthorPagesTest : AppTest() {
    /**
     * Stamp for the next Follow, raised on each call.
     */
    private var at = 0L

    private fun follow(from: Long, to: Long) {
        // Pre-increment gives the first follow 1 and later ones higher values, and the lists show
        // the highest first (B before A below).
        server.follows += Follow(server.users.getValue(from), server.users.getValue(to), ++at)
    }

    @Test
    fun otherProfileFollowsAndChats() {
        signIn()
        val other = server.createUser("13900139000")
        server.addPost(other, "你好")
        val a = launch(AuthorActivity::class.java, Intent(app, AuthorActivity::class.java).putExtra("userId", other))
        // The default nickname ends in the last four digits of the phone.
        assertTrue(waitFor { a.text(R.id.fragment_user_nickname) == "用户9000" })
        assertEquals("+ 关注", a.text(R.id.fragment_user_edit))
        val pager = a.findViewById<ViewPager>(R.id.fragment_user_view_page)
        assertEquals(2, pager.adapter?.count)
        // One post plus the trailing row.
        assertTrue(waitFor { pager.list(0).count == 2 })
        a.click(R.id.fragment_user_edit)
        assertTrue(waitFor { a.text(R.id.fragment_user_edit) == "已关注" })
        // The follower count rises to 1 with the follow.
        assertEquals("粉丝 1", a.text(R.id.fragment_user_followers))
        a.click(R.id.fragment_user_edit)
        assertTrue(waitFor { a.text(R.id.fragment_user_edit) == "+ 关注" && server.follows.isEmpty() })
        a.click(R.id.fragment_user_invite)
        val chat = nextStarted()!!
        assertEquals(NewsConversationsActivity::class.java.name, chat.component?.className)
        // The chat opens the server's only conversation, titled with the other user's nickname.
        assertEquals(server.convs.single().id to "用户9000", chat.getLongExtra("id", 0) to chat.getStringExtra("targetName"))
    }

    @Test
    fun followListsShowStatesAndPage() {
        val me = signIn()
        // Stores me as self_id before the lists load.
        PrefsStore.saveLong(app, "self_id", me)
        val (a, b, c) = listOf("A", "B", "C").map { server.createUser("1390000000$it", nickname = it) }
        follow(me, a); follow(me, b); follow(b, me); follow(c, me)
        val act = launch(AuthorFollowActivity::class.java, Intent(app, AuthorFollowActivity::class.java)
            .putExtra("page", "followers").putExtra("isSelf", true))
        val pager = act.findViewById<ViewPager>(R.id.fragment_author_follow_page)
        // Pairs each row's nickname with its button label, skipping the trailing row.
        fun rows(i: Int) = (0 until pager.list(i).count!! - 1).map { pager.list(i).row(it) }
            .map { it.text(R.id.adapter_author_follow_nickname) to it.text(R.id.adapter_author_follow_isFollow_text) }
        assertEquals("我的粉丝", act.text(R.id.activity_author_followers_tabbar))
        assertTrue(waitFor { pager.list(0).count == 3 && pager.list(1).count == 3 })
        assertEquals(listOf("B" to "互关", "A" to "已关注"), rows(0))
        // Page 1 lists my followers, newest first: C only follows me, and B is mutual.
        assertEquals(listOf("C" to "回粉", "B" to "互关"), rows(1))
        pager.list(1).row(0).click(R.id.adapter_author_follow_isFollow)
        // Following C back turns its label to mutual.
        assertTrue(waitFor { rows(1)[0].second == "互关" })
        assertEquals("关注成功", toast())

        val d = server.createUser("13900000004")
        // Fifteen new users follow d, and then me, so d has 16 followers.
        repeat(15) { follow(server.createUser("1370000%04d".format(it)), d) }
        follow(me, d)
        val followers = launch(AuthorFollowActivity::class.java, Intent(app, AuthorFollowActivity::class.java)
            .putExtra("page", "followers").putExtra("userId", d)).findViewById<ViewPager>(R.id.fragment_author_follow_page).list(1)
        // The first page holds 15 followers plus the trailing row.
        assertTrue(waitFor { followers.count == 16 })
        // Row 0 is me, the newest follower, and shows no follow button; row 1 is a stranger.
        assertEquals(View.GONE, followers.row(0).findViewById<View>(R.id.adapter_author_follow_isFollow).visibility)
        assertEquals("关注", followers.row(1).text(R.id.adapter_author_follow_isFollow_text))
        (followers.parent as SmartRefreshLayout).autoLoadMore()
        // The load adds the sixteenth follower.
        assertTrue(waitFor { followers.count == 17 })
        val e = server.createUser("13900000005")
        val none = launch(AuthorFollowActivity::class.java, Intent(app, AuthorFollowActivity::class.java)
            .putExtra("page", "followers").putExtra("userId", e)).findViewById<ViewPager>(R.id.fragment_author_follow_page).list(1)
        // A user with no followers shows only the trailing row.
        assertTrue(waitFor { none.count == 1 })
        follow(me, e)
        (none.parent as SmartRefreshLayout).autoLoadMore()
        // Loading more after a new follow shows it above the end marker.
        assertTrue(waitFor { none.count == 2 })
        assertEquals("— 已经到达底线 —", none.row(1).text(R.id.adapter_pager_text))
    }
}
