/*
 * Drives the user-profile pages (weight log, invite, votes, collections, drafts) in Robolectric
 * against the stub server that AppTest provides. Each test first seeds server state directly: lock
 * records, items and their votes, collects or drafts. It then launches an activity and polls with
 * waitFor until the views show the reply before it clicks rows or buttons. The data must be in
 * place before launch, because the pages read it on their first load. The two helpers check the
 * intent a click started and ask a list's SmartRefreshLayout for its next page.
 */
package com.brinonia.app.pages.user

import android.content.ClipboardManager
import android.content.Intent
import android.os.Environment
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.api.UserRepository
import com.brinonia.app.pages.*
import com.brinonia.app.pages.home.HomeBrowseDetailActivity
import com.brinonia.app.pages.home.VoteDetailActivity
import com.brinonia.app.pages.main.publish.PublishArticleActivity
import com.brinonia.app.pages.user.article.UserArticleActivity
import com.brinonia.app.pages.user.collection.UserCollectionsActivity
import com.brinonia.app.pages.zanmsg.ZanmsgActivity
import com.brinonia.app.util.CacheStore
import com.brinonia.app.util.PrefsStore
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import stubs.server.*
import java.io.File

class UserPagesTest : AppTest() {
    /**
     * Fails unless the next started intent targets type and carries a long "id" extra equal to id;
     * a missing extra reads as 0. The intent is returned so callers can check further extras.
     */
    private fun opened(type: Class<*>, id: Long) =
        nextStarted()!!.also { assertEquals(type.name, it.component?.className); assertEquals(id, it.getLongExtra("id", 0)) }

    /**
     * Casts the list's direct parent, so this throws for a list that is not wrapped in a
     * SmartRefreshLayout; autoLoadMore then asks that layout to fetch the next page.
     */
    private fun more(list: View) = (list.parent as SmartRefreshLayout).autoLoadMore()

    @Test
    fun weightLogsShowTheirTabs() {
        val me = server.users.getValue(signIn())
        // One lock record of 25.5, stamped three days ago (3 × 86,400,000 ms before now).
        server.lockRecs += LockRec(1, me, 25.5, 0, System.currentTimeMillis() - 3 * 86400_000L)
        // self_weight is passed as text, and the lock tab shows it unchanged as the personal
        // number.
        val a = launch(UserWeightActivity::class.java, Intent(app, UserWeightActivity::class.java).putExtra("type", 0).putExtra("self_weight", "12.5"))
        val pager = a.findViewById<ViewPager>(R.id.user_weight_pager)
        // Two parents up from the list of page 0 is the tab's root view, which holds the header
        // numbers checked below.
        val lock = pager.list(0).parent.parent as View
        assertTrue(waitFor { lock.text(R.id.fragment_user_weight_current_weight_num) == "25.5" })
        assertEquals("12.5", lock.text(R.id.fragment_user_weight_personal_num))
        assertEquals(16, pager.list(0).count)
        assertEquals("25.50", pager.list(0).row(0).text(R.id.adapter_user_weight_change))
        // Clicking prediction brings in page 2, whose header shows 0.0 and its own label instead
        // of the lock values.
        a.click(R.id.user_weight_prediction)
        val prediction = pager.list(2).parent.parent as View
        assertTrue(waitFor { prediction.text(R.id.fragment_user_weight_current_weight_num) == "0.0" })
        assertEquals("当前预测权重", prediction.text(R.id.fragment_user_weight_current_weight_label))
    }

    @Test
    fun inviteShowsTheCodeCopiesSharesAndSaves() {
        val me = server.users.getValue(signIn())
        // A cached invite code plus an unreachable base URL make the first launch fail and fall
        // back to the cached "OLD" code.
        CacheStore.getInstance(app).put("inv_code", "OLD")
        PrefsStore.saveString(app, "api_base_url", "http://127.0.0.1:1")
        val offline = launch(UserInviteActivity::class.java)
        assertTrue(waitFor { toast()?.startsWith("获取失败") == true })
        assertEquals("OLD", offline.text(R.id.user_invite_poster))
        // The real server URL is restored before the second launch, so that launch receives the
        // user's own code.
        PrefsStore.saveString(app, "api_base_url", server.url)
        // Built through a controller rather than launch, so that newIntent can later be delivered
        // to this same instance.
        val controller = Robolectric.buildActivity(UserInviteActivity::class.java).setup()
        val a = controller.get()
        assertTrue(waitFor { a.text(R.id.user_invite_poster) == me.invCode })
        a.click(R.id.user_invite_copy)
        assertEquals("已复制", toast())
        assertEquals(me.invCode, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // Each option clicks the invite button until the share dialog shows, taps the given option
        // and then dismisses the dialog, so every option starts from a fresh dialog.
        fun option(id: Int) {
            assertTrue(waitFor { a.click(R.id.user_invite_btn); getLatestDialog()?.isShowing == true })
            getLatestDialog().apply { findViewById<View>(id).performClick(); dismiss() }
        }
        option(R.id.tv_share)
        assertEquals("保存成功", toast())
        // The share option also writes the poster under external storage at
        // zan_eds/invite_poster.jpg.
        assertTrue(File(Environment.getExternalStorageDirectory(), "zan_eds/invite_poster.jpg").exists())
        option(R.id.tv_copy)
        // The copy option shows a loading dialog that has to close by itself.
        val loader = getLatestDialog()
        assertEquals("分享中", loader.findViewById<android.widget.TextView>(R.id.dialog_loading_text).text)
        assertTrue(waitFor { !loader.isShowing })
        option(R.id.tv_send)
        // An empty newIntent is delivered on each poll, and runCatching ignores any failure, so
        // polling goes on until the share-result toast appears.
        assertTrue(waitFor { runCatching { controller.newIntent(Intent()) }; toast() == "微博分享成功" })
        a.click(R.id.user_invite_history)
        // The history page is launched from the intent the history button started; with no
        // invitees it shows zero people.
        assertEquals("0人", launch(UserInviteHistoryActivity::class.java, nextStarted()!!).text(R.id.user_invite_history_people_num))
    }

    @Test
    fun votesShowAccuracyTabsPagesAndOpenEach() {
        val me = server.users.getValue(signIn())
        val other = server.createUser("13900139000")
        // Records my vote on an article, keyed by my user id in that item's votes map.
        fun vote(article: Long) = server.items.getValue(article).votes.put(me.id, Vote(server.nid(), me, 0, 1.0, 0))
        // One settled article plus fifteen still voting gives sixteen voted articles.
        val settled = server.addArticle(other, "已结算", "<p>正文</p>").also { vote(it) }
        val voting = (1..15).map { server.addArticle(other, "投票$it", "<p>正文</p>", voting = true).also { vote(it) } }
        val a = launch(UserVoteActivity::class.java)
        assertTrue(waitFor { a.text(R.id.user_vote_avg_prediction) == "100%" })
        val pager = a.findViewById<ViewPager>(R.id.user_vote_pager)
        assertTrue(waitFor { pager.list(0).count == 16 })
        more(pager.list(0))
        assertTrue(waitFor { pager.list(0).count == 17 })
        pager.list(0).row(0).performClick()
        // Row 0 of the first tab is the last voting article created, so the newest appears first.
        opened(VoteDetailActivity::class.java, voting.last())
        pager.currentItem = 2
        assertTrue(waitFor { pager.list(2).count == 2 })
        pager.list(2).row(0).performClick()
        // Opening a settled article goes to the browse detail with showVoteResult set to true.
        assertTrue(opened(HomeBrowseDetailActivity::class.java, settled).getBooleanExtra("showVoteResult", false))
        a.click(R.id.user_vote_avg_close)
        // Closing the accuracy box lasts: a fresh launch finds the box GONE.
        assertEquals(View.GONE, launch(UserVoteActivity::class.java).findViewById<View>(R.id.user_vote_avg_prediction_box).visibility)
        // Caches are cleared before switching user, so the new user's pages cannot show the
        // previous user's data.
        UserRepository.clearAllCaches(app)
        val late = server.users.getValue(server.createUser("13700137000").also { use(it) })
        val empty = launch(UserVoteActivity::class.java).findViewById<ViewPager>(R.id.user_vote_pager).list(0)
        // The user with no votes gets a single row.
        assertTrue(waitFor { empty.count == 1 })
        // A vote is added on the server after the first empty load; load-more then brings the list
        // to two rows, the second of which is the bottom-of-list marker.
        server.items.getValue(settled).votes[late.id] = Vote(server.nid(), late, 0, 1.0, 0)
        more(empty)
        assertTrue(waitFor { empty.count == 2 })
        assertEquals("— 已经到达底线 —", empty.row(1).text(R.id.adapter_pager_text))
    }

    @Test
    fun collectionsOpenUncollectAndDropDeadOnes() {
        val me = server.users.getValue(signIn())
        val other = server.createUser("13900139000")
        fun collect(item: Long) { server.collects += Collect(server.nid(), me, server.items.getValue(item), server.nid()) }
        // Sixteen collected posts; only the id of the last one (newest) is kept.
        val post = (0..15).map { server.addPost(other, "动态$it").also { collect(it) } }.last()
        val article = server.addArticle(other, "标题", "<p>正文</p>").also { collect(it) }
        // This post is collected and then marked deleted on the server.
        val dead = server.addPost(other, "已删").also { collect(it); server.items.getValue(it).deleted = true }
        fun open() = launch(UserCollectionsActivity::class.java).findViewById<ViewPager>(R.id.user_collections_pager)
        val first = open().list(1)
        assertTrue(waitFor { first.count == 16 })
        // Row 0 here is the deleted item; clicking it opens a confirm dialog, and accepting
        // removes its collect on the server and drops the list to 15 rows.
        first.row(0).performClick()
        getLatestDialog().findViewById<View>(R.id.tv_ok).performClick()
        assertTrue(waitFor { toast() == "已删除" && first.count == 15 })
        assertTrue(server.collects.none { it.item.id == dead })
        val pager = open()
        val posts = pager.list(1)
        // After reopening, tab 0 holds the collected article and tab 1 the posts, newest first.
        assertTrue(waitFor { pager.list(0).count == 2 && posts.count == 16 })
        assertEquals("动态15", posts.row(0).text(R.id.common_card_list_title))
        pager.list(0).row(0).performClick()
        opened(HomeBrowseDetailActivity::class.java, article)
        posts.row(0).performClick()
        opened(ZanmsgActivity::class.java, post)
        // The collect icon toggles: the first tap removes the collect on the server and the second
        // adds it back.
        posts.row(0).click(R.id.common_card_list_collect)
        assertTrue(waitFor { server.collects.none { it.item.id == post } })
        posts.row(0).click(R.id.common_card_list_collect)
        assertTrue(waitFor { server.collects.any { it.item.id == post } })
        more(posts)
        assertTrue(waitFor { posts.count == 17 })
    }

    @Test
    fun aCollectedRepostOfAnArticleWithoutImagesShows() {
        val me = server.users.getValue(signIn())
        val other = server.createUser("13900139000")
        // The post's src is set to an article whose body has no images, so the card renders repost
        // content from text only.
        val repost = server.addPost(other, "转发").also { server.items.getValue(it).src = server.items.getValue(server.addArticle(other, "标题", "<p>正文</p>")) }
        server.collects += Collect(server.nid(), me, server.items.getValue(repost), server.nid())
        val posts = launch(UserCollectionsActivity::class.java).findViewById<ViewPager>(R.id.user_collections_pager).list(1)
        assertTrue(waitFor { posts.count == 2 })
        assertEquals(View.VISIBLE, posts.row(0).findViewById<View>(R.id.common_card_list_repost_content).visibility)
    }

    @Test
    fun draftsOpenDeleteAndFollowTheBroadcast() {
        val me = server.users.getValue(signIn())
        // Stores a draft under its new id and returns that id.
        fun draft(title: String, content: String) = Draft(server.nid(), me, title, content, server.nid()).also { server.drafts[it.id] = it }.id
        // Empty title and content make that row show placeholder texts instead.
        val old = draft("", "")
        val kept = draft("标题", "正文")
        val list = launch(UserArticleActivity::class.java).findViewById<ViewPager>(R.id.user_article_pager).list(0)
        // Two drafts show as three rows, with the newer draft (kept) first.
        assertTrue(waitFor { list.count == 3 })
        assertEquals(listOf("标题", "请输入标题", "请输入正文"),
            listOf(list.row(0).text(R.id.adapter_draft_title), list.row(1).text(R.id.adapter_draft_title), list.row(1).text(R.id.adapter_draft_content)))
        list.row(0).performClick()
        opened(PublishArticleActivity::class.java, kept)
        // A long press opens a bottom selector; its first child deletes the draft on the server
        // and removes the row.
        list.row(1).performLongClick()
        waitFor { getLatestDialog()?.isShowing == true }
        getLatestDialog().findViewById<ViewGroup>(R.id.dialog_bottom_selector_outlet).getChildAt(0).performClick()
        assertTrue(waitFor { toast() == "删除成功" })
        assertEquals(2, list.count)
        assertTrue(old !in server.drafts)
        draft("新草稿", "内容")
        // A "draft" broadcast makes the open list reload, which brings in the newest draft at row
        // 0.
        app.sendBroadcast(Intent("draft"))
        assertTrue(waitFor { list.count == 3 && list.row(0).text(R.id.adapter_draft_title) == "新草稿" })
    }
}
