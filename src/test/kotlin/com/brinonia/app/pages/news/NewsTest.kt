/*
 * Checks the messages area against the stub server. It covers unread counts that feed the main
 * tab's badge and per-tab dots, which list is marked read when shown, and the conversation and
 * likes lists. It also covers a chat screen on a web socket that sends text and images and
 * reconnects. The other user acts through call, which sends REST requests straight to the server
 * with that user's bearer token. It also acts through socket, which opens the /msg web socket and
 * collects incoming frames. Tests wait on /msg/unread so the app is launched only after the server
 * has stored the other side's actions.
 */
package com.brinonia.app.pages.news

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.pages.author.AuthorActivity
import com.brinonia.app.pages.main.MainActivity
import com.brinonia.app.pages.main.NewsPageFragment
import com.brinonia.app.pages.zanmsg.ZanmsgActivity
import com.fenmetro.hmage.picker.Hmage
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class NewsTest : AppTest() {
    /**
     * One shared client for the REST calls and web sockets that play the other user.
     */
    private val http = OkHttpClient()

    /** The other side's calls, straight to the server. */
    private fun call(user: Long, method: String, path: String, body: String = "{}"): String = http.newCall(Request.Builder()
        .url(server.url + "/v1" + path).header("Authorization", "Bearer " + server.tokenFor(user).token)
        .method(method, if (method == "GET") null else RequestBody.create(MediaType.parse("application/json"), body))
        .build()).execute().body()!!.string()

    /**
     * Each text frame the server sends to this user is appended to got from OkHttp's reader
     * thread. A test that reads got while the socket is open passes a list that tolerates this.
     */
    private fun socket(user: Long, got: MutableList<String>): WebSocket = http.newWebSocket(Request.Builder()
        .url(server.url.replace("http", "ws") + "/msg").header("Authorization", "Bearer " + server.tokenFor(user).token).build(),
        object : WebSocketListener() { override fun onMessage(webSocket: WebSocket, text: String) { got += text } })

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The signed-in main screen on its news tab. */
    private fun newsTab() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        // Switches the main screen to the news tab, which the badge, dot and pager checks rely on.
        it.get().findViewById<View>(R.id.main_tab_news).performClick()
    }

    /**
     * Finds the conversations list inside the news page fragment's child fragments, and throws if
     * either fragment or its view is missing.
     */
    private fun chats(main: MainActivity) = main.supportFragmentManager.fragments.first { it is NewsPageFragment }
        .childFragmentManager.fragments.first { it is NewsConversationsFragment }.view!!.findViewById<RecyclerView>(R.id.smart_list)

    @Test
    fun unreadCountsDriveTheBadgeAndDotsAlsoAfterStopAndStart() {
        val me = signIn()
        val other = server.createUser("13900000001")
        // A message without msg_type is text; msg_type 1 is used further down for an image URL.
        socket(other, mutableListOf()).send("{\"content\":\"你好\",\"msg_to\":$me}")
        // Waiting for the server's chat count keeps the launch after the message is stored.
        assertTrue(waitFor { call(me, "GET", "/msg/unread").contains("\"msg_chat\":1") })
        val main = newsTab()
        val act = main.get()
        val badge = act.findViewById<TextView>(R.id.main_tab_news_badge)
        // the first summary: badge, the chat tab's dot, and the page jumps to the first tab with unread items (私信)
        assertTrue(waitFor { badge.visibility == View.VISIBLE && badge.text == "1" })
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.news_list_tab_private_point).visibility)
        // Page 3 is the private-chat page, the first with unread items here since only a chat
        // exists.
        assertEquals(3, act.findViewById<ViewPager>(R.id.news_pager).currentItem)

        // Taking the activity through stop and start checks that count updates still reach it
        // afterwards.
        main.pause().stop().restart().start().resume()
        val list = chats(act)
        assertTrue(waitFor { list.adapter!!.itemCount > 1 && list.findViewHolderForAdapterPosition(0) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Robolectric records started intents without launching them, so the chat is launched by
        // hand.
        launch(NewsConversationsActivity::class.java, nextStarted()!!)
        // reading the chat asks for new counts: the receiver still hears them after the stop
        assertTrue(waitFor { badge.visibility == View.GONE && act.findViewById<View>(R.id.news_list_tab_private_point).visibility == View.GONE })
    }

    @Test
    fun countsStayOnOtherTabsAndAListIsReadWhenShown() {
        val me = signIn()
        val other = server.createUser("13900000001")
        val post = server.addPost(me, "动态")
        // One like and one comment make the badge total 2.
        call(other, "PUT", "/zanmsgs/$post/like")
        call(other, "POST", "/zanmsgs/$post/comments", "{\"comment\":\"好\"}")
        val act = launch(MainActivity::class.java)
        val badge = act.findViewById<TextView>(R.id.main_tab_news_badge)
        fun dot(id: Int) = act.findViewById<View>(id).visibility
        // on the home tab the counts stay and nothing is read
        assertTrue(waitFor { badge.visibility == View.VISIBLE && badge.text == "2" })
        assertTrue(call(me, "GET", "/msg/unread").let { it.contains("\"msg_like\":1") && it.contains("\"msg_comment\":1") })
        // entering the news tab shows the comments and reads them; the likes wait until their tab is shown
        act.findViewById<View>(R.id.main_tab_news).performClick()
        assertTrue(waitFor { badge.text == "1" && dot(R.id.news_tab_comment_point) == View.GONE })
        // Page 1 is the comments page; the likes dot stays until its own tab is clicked.
        assertEquals(1 to View.VISIBLE, act.findViewById<ViewPager>(R.id.news_pager).currentItem to dot(R.id.news_tab_like_point))
        act.findViewById<View>(R.id.news_tab_like).performClick()
        assertTrue(waitFor { badge.visibility == View.GONE && dot(R.id.news_tab_like_point) == View.GONE })
    }

    @Test
    fun enteringTheNewsTabReadsTheListAlreadyShown() {
        val me = signIn()
        val post = server.addPost(me, "动态")
        call(server.createUser("13900000001"), "PUT", "/zanmsgs/$post/like")
        val act = launch(MainActivity::class.java)
        assertTrue(waitFor { act.findViewById<View>(R.id.news_tab_like_point).visibility == View.VISIBLE })
        act.findViewById<View>(R.id.main_tab_news).performClick()
        // With only likes unread, the list shown on entering the tab is the likes list, and
        // showing it drops the server's like count to 0.
        assertTrue(waitFor { call(me, "GET", "/msg/unread").contains("\"msg_like\":0") })
    }

    @Test
    fun conversationsShowLastTextOrImageTimeAndUnreadRefreshAndOpen() {
        val me = signIn()
        val ann = server.createUser("13900000001", nickname = "小明")
        val bob = server.createUser("13900000002", nickname = "小红")
        // msg_type 1 marks the content as an image URL, and the row shows [图片] instead of the URL.
        socket(bob, mutableListOf()).send("{\"content\":\"http://x/a.png\",\"msg_to\":$me,\"msg_type\":1}")
        assertTrue(waitFor { call(me, "GET", "/msg/unread").contains("\"msg_chat\":1") })
        val ws = socket(ann, mutableListOf())
        ws.send("{\"content\":\"你好\",\"msg_to\":$me}")
        // The wait lets bob's message be stored before ann's, so ann's newer one is expected on
        // row 0.
        assertTrue(waitFor { call(me, "GET", "/msg/unread").contains("\"msg_chat\":2") })
        val main = newsTab().get()
        assertTrue(waitFor { main.findViewById<ViewPager>(R.id.news_pager).currentItem == 3 })
        val list = chats(main)
        // Two conversations give an item count of 3.
        assertTrue(waitFor { list.adapter!!.itemCount == 3 && list.findViewHolderForAdapterPosition(1) != null })
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView.let { v -> listOf(R.id.adapter_news_conversation_nickname,
            R.id.adapter_news_conversation_content, R.id.adapter_news_conversation_time, R.id.adapter_news_conversation_count).map { text(v, it).trim() } }
        assertEquals(listOf("小明", "你好", "刚刚", "1"), row(0))
        assertEquals(listOf("小红", "[图片]", "刚刚", "1"), row(1))

        ws.send("{\"content\":\"在吗\",\"msg_to\":$me}")
        assertTrue(waitFor { call(me, "GET", "/msg/unread").contains("\"msg_chat\":3") })
        (list.parent as SmartRefreshLayout).autoRefresh()
        // After a refresh, ann's row shows her newest text and an unread count of 2.
        assertTrue(waitFor { row(0) == listOf("小明", "在吗", "刚刚", "2") })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The row opens the chat with the other user's id and nickname in the targetId and
        // targetName extras.
        nextStarted()!!.let { assertEquals(listOf(NewsConversationsActivity::class.java.name, ann, "小明"),
            listOf(it.component!!.className, it.getLongExtra("targetId", 0), it.getStringExtra("targetName"))) }
    }

    @Test
    fun likesListOpensSourceAndUserPagesLoadsOlderAndMarksRead() {
        val me = signIn()
        val other = server.createUser("13900000001", nickname = "小明")
        // Sixteen posts, each liked once by the other user; the list holds 16 rows after the first
        // load and 17 after loading more.
        val posts = (0..15).map { server.addPost(me, "动态$it").also { p -> call(other, "PUT", "/zanmsgs/$p/like") } }
        // type 2 opens the list screen on the likes.
        val act = launch(NewsListActivity::class.java, Intent(app, NewsListActivity::class.java).putExtra("type", 2))
        val page = act.supportFragmentManager.fragments[0].view!!
        val list = page.findViewById<RecyclerView>(R.id.smart_list)
        assertTrue(waitFor { list.adapter!!.itemCount == 16 && list.findViewHolderForAdapterPosition(0) != null })
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Row 0 is the like on 动态15, the last post liked, so the newest comes first.
        assertEquals(listOf("小明", "赞了你的动态", "动态15"),
            listOf(text(row, R.id.news_item_user_nickname), text(row, R.id.news_item_type_tip), text(row, R.id.news_item_origin)))
        row.performClick()
        // The row opens the liked post by id, and the avatar opens the liker's profile by userId.
        nextStarted()!!.let { assertEquals(ZanmsgActivity::class.java.name to posts[15], it.component!!.className to it.getLongExtra("id", 0)) }
        row.findViewById<View>(R.id.news_item_user_avatar).performClick()
        nextStarted()!!.let { assertEquals(AuthorActivity::class.java.name to other, it.component!!.className to it.getLongExtra("userId", 0)) }

        val refresh = page.findViewById<SmartRefreshLayout>(R.id.smart_list_pager)
        refresh.autoLoadMore()
        assertTrue(waitFor { list.adapter!!.itemCount == 17 })
        refresh.autoRefresh()
        // A refresh brings the list back to its first-load size.
        assertTrue(waitFor { list.adapter!!.itemCount == 16 })
        // visiting the tab read all likes: the server's count and the tab's dot drop
        assertTrue(waitFor { call(me, "GET", "/msg/unread").contains("\"msg_like\":0") })
        assertTrue(waitFor { act.findViewById<View>(R.id.news_list_tab_like_point).visibility == View.GONE })
    }

    @Test
    fun chatFromProfileSendsTextAndImageShowsIncomingAndReconnects() {
        val me = signIn()
        val other = server.createUser("13900000001", nickname = "小明")
        // A copy-on-write list, because frames are added on OkHttp's thread while the test reads
        // them.
        val got = CopyOnWriteArrayList<String>()
        val ws = socket(other, got)
        ws.send("{\"content\":\"你好\",\"msg_to\":$me}")
        assertTrue(waitFor { call(me, "GET", "/msg/unread").contains("\"msg_chat\":1") })

        val author = launch(AuthorActivity::class.java, Intent(app, AuthorActivity::class.java).putExtra("userId", other))
        assertTrue(waitFor { text(author.window.decorView, R.id.fragment_user_nickname) == "小明" })
        // On another user's profile this control starts the chat with that user.
        author.findViewById<View>(R.id.fragment_user_invite).performClick()
        val act = launch(NewsConversationsActivity::class.java, nextStarted()!!)
        val list = act.findViewById<RecyclerView>(R.id.conversation_list)
        assertTrue(waitFor { list.adapter!!.itemCount == 1 })
        // Opening the chat marks it read, so the server's chat count drops to 0.
        assertTrue(waitFor { call(me, "GET", "/msg/unread").contains("\"msg_chat\":0") })

        // The private socketIsConnect flag is read by reflection to know when the chat's socket is
        // open.
        val open = NewsConversationsActivity::class.java.getDeclaredField("socketIsConnect").apply { isAccessible = true }
        assertTrue(waitFor { open.getBoolean(act) })
        act.findViewById<EditText>(R.id.conversation_reply).setText("在吗")
        act.findViewById<View>(R.id.conversation_submit).performClick()
        // The sent text must reach the other user's socket and appear as a second row.
        assertTrue(waitFor { got.any { it.contains("在吗") } && list.adapter!!.itemCount == 2 })

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        act.findViewById<View>(R.id.conversation_photo).performClick()
        val file = File(app.cacheDir, "a.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Answers the picker with one three-byte file, which the chat sends as a message with
        // content_type 1.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivity, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("chosen", arrayListOf(Hmage(1, file.path))))
        assertTrue(waitFor { got.any { it.contains("\"content_type\":1") } })

        ws.send("{\"content\":\"收到\",\"msg_to\":$me}")
        // The incoming reply is expected at position 0, so the list puts the newest message first.
        assertTrue(waitFor { list.adapter!!.itemCount == 4 && list.findViewHolderForAdapterPosition(0) != null })
        assertEquals("收到", text(list.findViewHolderForAdapterPosition(0)!!.itemView, R.id.adapter_conversation_other_content))

        // Closes each server-side socket of the signed-in user with code 1000. The list is copied
        // under the server's lock so closing cannot change it during the loop.
        synchronized(server) { server.sockets[me]!!.toList() }.forEach { it.close(1000, null) }
        assertTrue(waitFor { !open.getBoolean(act) })
        act.findViewById<EditText>(R.id.conversation_reply).setText("再见")
        act.findViewById<View>(R.id.conversation_submit).performClick()
        // While disconnected, a send fails with a toast and keeps the typed text, and the screen
        // then connects again without help.
        assertEquals("发送失败", toast())
        assertEquals("再见", act.findViewById<EditText>(R.id.conversation_reply).text.toString())
        assertTrue(waitFor { open.getBoolean(act) })
    }
}
