/*
 * Checks search against the stub server. It covers the search screen for posts and for users, with
 * paging and the same row actions as elsewhere. It also covers the result screen, whose tabs show
 * all results, users, articles, posts and votes. search opens the search screen for a type, runs
 * an empty search and then the real key, and checks that cancel is shown. page, list and row reach
 * a pager page's view, its smart_list and a bound row, so tests can act on rows once they are
 * loaded.
 */
package com.brinonia.app.pages.search

import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.adapter.HomeAdapter
import com.brinonia.app.models.Repost
import com.brinonia.app.models.SearchType
import com.brinonia.app.models.Zans
import com.brinonia.app.pages.author.AuthorActivity
import com.brinonia.app.pages.home.VoteDetailActivity
import com.brinonia.app.pages.zanmsg.ZanmsgActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SearchTest : AppTest() {
    private fun search(type: Int, key: String): SearchActivity {
        // searchType picks the kind of result, taken from SearchType.
        val a = launch(SearchActivity::class.java, Intent(app, SearchActivity::class.java).putExtra("searchType", type))
        // an empty search first: the search after it still loads
        a.findViewById<EditText>(R.id.search_key).apply { performClick(); for (k in listOf("", key)) { setText(k); onEditorAction(EditorInfo.IME_ACTION_SEARCH); shadowOf(Looper.getMainLooper()).idle() } }
        // Cancel must be visible once a search has run.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.search_cancel).visibility)
        return a
    }
    /**
     * Reaches the view of the fragment the adapter returns for page i, and throws if that fragment
     * has no view.
     */
    private fun page(p: ViewPager, i: Int) = (p.adapter as PagerFragmentAdapter).getItem(i).view!!
    private fun list(v: View) = v.findViewById<RecyclerView>(R.id.smart_list)
    /**
     * Works only for rows bound to a view holder; other positions throw.
     */
    private fun row(l: RecyclerView, p: Int) = l.findViewHolderForAdapterPosition(p)!!.itemView
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun postsSearchPagesAndRowsActAsInTheFeed() {
        signIn()
        val other = server.createUser("13900000001")
        repeat(16) { server.addPost(other, "苹果$it") }
        server.addPost(other, "香蕉")
        val a = search(SearchType.ZANS.type, "苹果")
        val pager = a.findViewById<ViewPager>(R.id.search_pager)
        // After a search the pager is on page 1. Cancel moves it back to page 0, and a second
        // cancel finishes the screen.
        assertEquals(1, pager.currentItem)
        val l = list(page(pager, 1))
        // 16 matching posts give 16 rows at first and 17 after loading more.
        assertTrue(waitFor { l.adapter?.itemCount == 16 })
        page(pager, 1).findViewById<SmartRefreshLayout>(R.id.smart_list_pager).autoLoadMore()
        assertTrue(waitFor { l.adapter?.itemCount == 17 })
        // The post id behind row 0 is read from the adapter item so each row action can be checked
        // against it.
        val first = ((l.adapter as HomeAdapter).getItem(0) as Zans).origin.id
        row(l, 0).performClick()
        assertEquals(first, nextStarted()!!.also { assertEquals(ZanmsgActivity::class.java.name, it.component?.className) }.getLongExtra("id", 0))
        row(l, 0).findViewById<View>(R.id.home_zanmsg_share).performClick()
        // Sharing starts a screen whose Repost payload carries the same post id.
        assertEquals(first, nextStarted()!!.getParcelableExtra<Repost>("payload")!!.id)
        row(l, 0).findViewById<View>(R.id.home_zanmsg_like).performClick()
        assertTrue(waitFor { server.items.getValue(first).likes.isNotEmpty() })
        row(l, 0).findViewById<View>(R.id.adapter_home_menu_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The menu opens a dialog fragment tagged selector. Its bubble box holds TextViews, and
        // the one reading 关注 follows the author.
        val box = (a.supportFragmentManager.findFragmentByTag("selector") as DialogFragment).dialog.findViewById<ViewGroup>(R.id.dialog_bubble_context)
        (0 until box.childCount).map { box.getChildAt(it) }.first { (it as TextView).text == "关注" }.performClick()
        assertTrue(waitFor { server.follows.size == 1 && toast() == "关注成功" })
        a.findViewById<View>(R.id.search_clear).performClick()
        // Clear empties the key and hides itself.
        assertEquals("" to View.GONE, text(a.window.decorView, R.id.search_key) to a.findViewById<View>(R.id.search_clear).visibility)
        a.findViewById<View>(R.id.search_cancel).performClick()
        assertEquals(0, pager.currentItem)
        a.findViewById<View>(R.id.search_cancel).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun usersSearchPagesFollowsARowAndOpensAUser() {
        signIn()
        // Sixteen users whose nicknames all contain the key.
        val ids = (1..16).map { server.createUser("1390000%04d".format(it), nickname = "小明$it") }
        val pager = search(SearchType.USERS.type, "小明").findViewById<ViewPager>(R.id.search_pager)
        val l = list(page(pager, 1))
        assertTrue(waitFor { l.adapter?.itemCount == 16 })
        page(pager, 1).findViewById<SmartRefreshLayout>(R.id.smart_list_pager).autoLoadMore()
        assertTrue(waitFor { l.adapter?.itemCount == 17 })
        row(l, 1).findViewById<View>(R.id.adapter_author_follow_isFollow).performClick()
        assertTrue(waitFor { text(row(l, 1), R.id.adapter_author_follow_isFollow_text) == "已关注" })
        // The single follow is to ids[1], the user on row 1, and row 2 opens ids[2], so rows
        // follow creation order.
        assertEquals(ids[1], server.follows.single().to.id)
        row(l, 2).performClick()
        assertEquals(ids[2], nextStarted()!!.also { assertEquals(AuthorActivity::class.java.name, it.component?.className) }.getLongExtra("userId", 0))
    }

    @Test
    fun resultTabsListActMoveAndReload() {
        signIn()
        val u = server.createUser("13900000001", nickname = "苹果哥")
        server.addArticle(u, "苹果文章", "<p>甜</p>")
        server.addArticle(u, "苹果投票", "<p>酸</p>", voting = true)
        server.addArticle(u, "香蕉文章", "<p>黄</p>")
        val post = server.addPost(u, "苹果动态")
        val a = launch(SearchResultActivity::class.java, Intent(app, SearchResultActivity::class.java).putExtra("search", "苹果"))
        // Page 0 shows all kinds together: the matching user, and embedded article and vote lists
        // of one entry each.
        val all = page(a.pagerVP, 0)
        assertTrue(waitFor { text(all, R.id.search_all_user_nickname) == "苹果哥" })
        fun embedded(id: Int) = list(all.findViewById(id))
        assertEquals(1 to 1, embedded(R.id.articleFrag).adapter?.itemCount to embedded(R.id.votingFrag).adapter?.itemCount)
        all.findViewById<View>(R.id.search_all_user_is_follow).performClick()
        assertTrue(waitFor { text(all, R.id.search_all_user_is_follow) == "已关注" })
        a.pagerVP.currentItem = 1
        val users = list(page(a.pagerVP, 1))
        // The follow made on page 0 shows on the users page as 已关注.
        assertTrue(waitFor { users.adapter?.itemCount == 2 && text(row(users, 0), R.id.adapter_author_follow_isFollow_text) == "已关注" })
        row(users, 0).findViewById<View>(R.id.adapter_author_follow_isFollow).performClick()
        assertTrue(waitFor { text(row(users, 0), R.id.adapter_author_follow_isFollow_text) == "关注" })
        // Unfollowing here removes the server's follow.
        assertTrue(server.follows.isEmpty())
        a.pagerVP.currentItem = 0
        all.findViewById<View>(R.id.search_all_article_more).performClick()
        // The article more link moves the pager to page 2, the article tab.
        assertEquals(2, a.pagerVP.currentItem)
        val articles = list(page(a.pagerVP, 2))
        assertTrue(waitFor { articles.adapter?.itemCount == 2 })
        a.pagerVP.currentItem = 3
        val posts = list(page(a.pagerVP, 3))
        assertTrue(waitFor { posts.adapter?.itemCount == 2 && posts.findViewHolderForAdapterPosition(0) != null })
        row(posts, 0).findViewById<View>(R.id.zanmsg_item_like).performClick()
        assertTrue(waitFor { server.items.getValue(post).likes.isNotEmpty() })
        a.pagerVP.currentItem = 4
        val votes = list(page(a.pagerVP, 4))
        assertTrue(waitFor { votes.adapter?.itemCount == 2 })
        row(votes, 0).performClick()
        assertEquals(VoteDetailActivity::class.java.name, nextStarted()?.component?.className)
        a.pagerVP.currentItem = 2
        // A new key reloads the shown tab. On page 0 the user box is hidden for 香蕉, which no user
        // matches, and shown again for 苹果.
        a.findViewById<EditText>(R.id.search_result_key).apply { setText("香蕉"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        assertTrue(waitFor { articles.findViewHolderForAdapterPosition(0)?.itemView?.let { text(it, R.id.adapter_article_title) } == "香蕉文章" })
        a.pagerVP.currentItem = 0
        assertTrue(waitFor { all.findViewById<View>(R.id.search_all_user_box).visibility == View.GONE })
        a.findViewById<EditText>(R.id.search_result_key).apply { setText("苹果"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        assertTrue(waitFor { all.findViewById<View>(R.id.search_all_user_box).visibility == View.VISIBLE })
        // Searches a key with no matches on the given tab and expects one row. It then adds a
        // match and loads more, after which row 1 must show that tab's end text.
        fun appendsToEmpty(tab: Int, l: RecyclerView, add: () -> Unit, end: String) {
            a.pagerVP.currentItem = tab
            // Idling the main looper lets the search run its main-thread work before the count is
            // checked.
            a.findViewById<EditText>(R.id.search_result_key).apply { setText("榴莲"); onEditorAction(EditorInfo.IME_ACTION_SEARCH); shadowOf(Looper.getMainLooper()).idle() }
            assertTrue(waitFor { l.adapter?.itemCount == 1 })
            add()
            (l.parent as SmartRefreshLayout).autoLoadMore()
            assertTrue(waitFor { l.adapter?.itemCount == 2 })
            assertEquals(end, text(row(l, 1), R.id.adapter_pager_text))
        }
        appendsToEmpty(3, posts, { server.addPost(u, "榴莲动态") }, "- 已经到达底线 -")
        appendsToEmpty(2, articles, { server.addArticle(u, "榴莲文章", "<p>臭</p>") }, "— 已经到达底线 —")
    }
}
