package com.brinonia.app.pages.author

import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.pages.news.NewsConversationsActivity
import com.brinonia.app.util.PrefsStore
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.Follow

class AuthorPagesTest : AppTest() {
    private var at = 0L

    private fun follow(from: Long, to: Long) {
        server.follows += Follow(server.users.getValue(from), server.users.getValue(to), ++at)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun otherProfileFollowsAndChats() {
        signIn()
        val other = server.createUser("13900139000")
        server.addPost(other, "你好")
        val a = launch(AuthorActivity::class.java, Intent(app, AuthorActivity::class.java).putExtra("userId", other))
        val page = a.findViewById<View>(R.id.fragment_user_refresh).rootView
        assertTrue(waitFor { page.text(R.id.fragment_user_nickname) == "用户9000" })
        assertEquals("+ 关注", page.text(R.id.fragment_user_edit))
        val pager = page.findViewById<ViewPager>(R.id.fragment_user_view_page)
        assertEquals(2, pager.adapter?.count)
        val posts = (pager.adapter as PagerFragmentAdapter).getItem(0).view!!.findViewById<RecyclerView>(R.id.smart_list)
        assertTrue(waitFor { posts.adapter?.itemCount == 2 })
        page.findViewById<View>(R.id.fragment_user_edit).performClick()
        assertTrue(waitFor { page.text(R.id.fragment_user_edit) == "已关注" })
        assertEquals("粉丝 1", page.text(R.id.fragment_user_followers))
        page.findViewById<View>(R.id.fragment_user_edit).performClick()
        assertTrue(waitFor { page.text(R.id.fragment_user_edit) == "+ 关注" })
        assertTrue(server.follows.isEmpty())
        page.findViewById<View>(R.id.fragment_user_invite).performClick()
        val chat = nextStarted()!!
        assertEquals(NewsConversationsActivity::class.java.name, chat.component?.className)
        assertEquals(server.convs.single().id, chat.getLongExtra("id", 0))
        assertEquals("用户9000", chat.getStringExtra("targetName"))
    }

    @Test
    fun followListsShowStatesAndPage() {
        val me = signIn()
        PrefsStore.saveLong(app, "self_id", me)
        val a = server.createUser("13900000001", nickname = "A")
        val b = server.createUser("13900000002", nickname = "B")
        val c = server.createUser("13900000003", nickname = "C")
        follow(me, a); follow(me, b); follow(b, me); follow(c, me)
        val act = launch(AuthorFollowActivity::class.java, Intent(app, AuthorFollowActivity::class.java)
            .putExtra("page", "followers").putExtra("isSelf", true))
        val pager = act.findViewById<ViewPager>(R.id.fragment_author_follow_page)
        fun list(i: Int) = (pager.adapter as PagerFragmentAdapter).getItem(i).view!!.findViewById<RecyclerView>(R.id.smart_list)
        fun rows(i: Int) = (0 until list(i).adapter!!.itemCount - 1).map { list(i).findViewHolderForAdapterPosition(it)!!.itemView }
            .map { it.text(R.id.adapter_author_follow_nickname) to it.text(R.id.adapter_author_follow_isFollow_text) }
        assertEquals("我的粉丝", act.findViewById<TextView>(R.id.activity_author_followers_tabbar).text)
        assertTrue(waitFor { list(0).adapter?.itemCount == 3 && list(1).adapter?.itemCount == 3 })
        assertEquals(listOf("B" to "互关", "A" to "已关注"), rows(0))
        assertEquals(listOf("C" to "回粉", "B" to "互关"), rows(1))
        list(1).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.adapter_author_follow_isFollow).performClick()
        assertTrue(waitFor { rows(1)[0].second == "互关" })
        assertEquals("关注成功", toast())

        val d = server.createUser("13900000004")
        repeat(15) { follow(server.createUser("1370000%04d".format(it)), d) }
        follow(me, d)
        val theirs = launch(AuthorFollowActivity::class.java, Intent(app, AuthorFollowActivity::class.java)
            .putExtra("page", "followers").putExtra("userId", d))
        val followers = (theirs.findViewById<ViewPager>(R.id.fragment_author_follow_page).adapter as PagerFragmentAdapter)
            .getItem(1).view!!.findViewById<RecyclerView>(R.id.smart_list)
        assertTrue(waitFor { followers.adapter?.itemCount == 16 })
        fun button(p: Int) = followers.findViewHolderForAdapterPosition(p)!!.itemView.findViewById<View>(R.id.adapter_author_follow_isFollow)
        assertEquals(View.GONE, button(0).visibility)
        assertEquals("关注", (button(1) as android.view.ViewGroup).getChildAt(0).let { (it as TextView).text })
        (followers.parent as SmartRefreshLayout).autoLoadMore()
        assertTrue(waitFor { followers.adapter?.itemCount == 17 })
    }
}
