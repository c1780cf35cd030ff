/*
 * Tests the main screen's tabs, feed, publish menu, news badge, home numbers and invite page
 * against the test server. call sends an authenticated JSON request to the server as another user
 * through OkHttp, so changes on the server side appear while the app is running. started takes the
 * next started intent and asserts its target class. Tests that need a user call signIn before
 * launching MainActivity, while the guest test starts from the intent that the closed sign-in
 * screen launches.
 */
package com.brinonia.app.pages.main

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.components.BottomMenu
import com.brinonia.app.models.SearchType
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.auth.tap
import com.brinonia.app.pages.home.MeiDetailActivity
import com.brinonia.app.pages.main.publish.PublishArticleActivity
import com.brinonia.app.pages.main.publish.PublishPostActivity
import com.brinonia.app.pages.search.SearchActivity
import com.brinonia.app.services.NotificationService
import com.brinonia.app.wxapi.installWeChat
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {

    /** A call to the server as [userId], standing for what that user does on another device. */
    private fun call(userId: Long, method: String, path: String, json: String = "{}") = OkHttpClient().newCall(Request.Builder()
        .url(server.url + path).header("Authorization", "Bearer " + server.tokenFor(userId).token)
        .method(method, RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().close()

    private fun started(type: Class<*>): Intent = nextStarted()!!.also { assertEquals(type.name, it.component?.className) }

    @Test
    fun closingSignInOpensGuestHome() {
        launch(AuthActivity::class.java).tap(R.id.auth_close)
        // The intent started by closing sign-in is launched directly to get a guest home.
        val main = launch(MainActivity::class.java, nextStarted()!!)
        main.tap(R.id.home_login_btn)
        // A guest tapping sign-in reaches AuthActivity with CLEAR_TOP; the news tab also leads
        // there.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(AuthActivity::class.java).flags)
        main.tap(R.id.main_tab_news)
        started(AuthActivity::class.java)
    }

    @Test
    fun tabsFeedPublishAndNewsBadge() {
        val me = signIn()
        val other = server.createUser("13900139000")
        server.addPost(other, "大家好")
        val post = server.addPost(me, "我的动态")
        val main = launch(MainActivity::class.java)
        // Waits for at least two rows, enough for both seeded posts.
        assertTrue(waitFor { main.findViewById<RecyclerView>(R.id.smart_list).adapter!!.itemCount >= 2 })

        val pager = main.findViewById<ViewPager>(R.id.main_pager)
        val badge = main.findViewById<TextView>(R.id.main_tab_news_badge)
        main.tap(R.id.main_tab_user)
        // The user tab maps to page index 3 of main_pager.
        assertEquals(3, pager.currentItem)
        // Another user's comment on my post is what the badge must count as 1.
        call(other, "POST", "/v1/zanmsgs/$post/comments", """{"comment":"好"}""")
        NotificationService.refresh(main)
        assertTrue(waitFor { badge.visibility == View.VISIBLE && badge.text == "1" })
        // Entering the news page shows its comments tab, which reads them: the badge goes.
        main.tap(R.id.main_tab_news)
        assertTrue(waitFor { badge.visibility == View.GONE })

        BottomMenu.sIsShowing = false // statics outlive a test: another test's open menu must not block this one
        // Menu entries are clicked by position: child 0 opens PublishPostActivity and child 1
        // opens PublishArticleActivity.
        for ((i, type) in listOf(PublishPostActivity::class.java, PublishArticleActivity::class.java).withIndex()) {
            main.tap(R.id.main_tab_add)
            // Waits until the menu fragment is resumed, so its dialog exists before the click.
            waitFor { main.supportFragmentManager.findFragmentByTag("selector")?.isResumed == true }
            val menu = main.supportFragmentManager.findFragmentByTag("selector") as BottomMenu
            menu.dialog!!.findViewById<ViewGroup>(R.id.dialog_bottom_menu_operating_box).getChildAt(i).performClick()
            started(type)
            // Waits for the menu to be removed before it is opened again.
            waitFor { main.supportFragmentManager.findFragmentByTag("selector") == null }
        }
    }

    @Test
    fun homeShowsMeiAndOpensDetailAndSearch() {
        val me = signIn()
        val article = server.addArticle(me, "标题", "内容", voting = true)
        // Another user casts one praise vote (action 0) on my article; the home number must then
        // read 1.00.
        call(server.createUser("13900139000"), "POST", "/v1/articles/vote", """{"article_id":$article,"action":0}""")
        val main = launch(MainActivity::class.java)
        assertTrue(waitFor { main.findViewById<TextView>(R.id.home_mei_num).text == "1.00" })
        main.tap(R.id.home_mei_gif)
        started(MeiDetailActivity::class.java)
        main.tap(R.id.home_search_text)
        assertEquals(SearchType.ZANS.type, started(SearchActivity::class.java).getIntExtra("searchType", -1))
    }

    @Test
    fun inviteShowsCodeCopiesAndSharesPoster() {
        val me = signIn()
        installWeChat()
        val main = launch(MainActivity::class.java)
        main.tap(R.id.main_tab_invite)
        // A share tap before the poster has arrived does nothing; once it is in, QQ shares it.
        assertTrue(waitFor { main.tap(R.id.invite_share_qq); ShadowDialog.getLatestDialog() != null })
        main.tap(R.id.invite_share_wechat)
        // The WeChat request is rebuilt from the started intent's extras; its media must be an
        // image object.
        assertTrue(SendMessageToWX.Req(nextStarted()!!.extras).message.mediaObject is WXImageObject)

        val code = server.users.getValue(me).invCode
        assertTrue(waitFor { main.findViewById<TextView>(R.id.invite_poster).text == code })
        // Tapping the poster image copies the invite code to the clipboard.
        main.tap(R.id.invite_poster_img)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(code, clip.getItemAt(0).text)
        main.tap(R.id.invite_search)
        // From the invite page, search opens with the user search type.
        assertEquals(SearchType.USERS.type, started(SearchActivity::class.java).getIntExtra("searchType", -1))
    }
}
