package com.brinonia.app.pages.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.components.BottomMenu
import com.brinonia.app.components.NoSwipeViewPager
import com.brinonia.app.fragments.NoLoginHomeFragment
import com.brinonia.app.models.Pager
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.main.publish.PublishArticleActivity
import com.brinonia.app.pages.main.publish.PublishPostActivity
import com.brinonia.app.util.PrefsStore

/**
 * The main screen, opened after sign-in (or as a guest): the tabs home, invite, news and me in a
 * pager, and the centre "+" that offers a new post or a new article. A guest sees the signed-out
 * home; the other tabs and "+" open the sign-in screen.
 */
class MainActivity : BaseAuthActivity() {
    private lateinit var pagerVP: NoSwipeViewPager
    private lateinit var tabs: List<TextView>
    private lateinit var newsBadgeTV: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        pagerVP = findViewById(R.id.main_pager)
        newsBadgeTV = findViewById(R.id.main_tab_news_badge)
        tabs = listOf(R.id.main_tab_home, R.id.main_tab_invite, R.id.main_tab_news, R.id.main_tab_user).map { findViewById<TextView>(it) }

        val guest = PrefsStore.getString(this, "token").isEmpty()
        val adapter = PagerFragmentAdapter(supportFragmentManager)
        adapter.addPage(Pager(0, if (guest) NoLoginHomeFragment() else HomeMeiFragment()))
        if (!guest) listOf(InviteFragment(), NewsPageFragment(), UserFragment()).forEachIndexed { i, f -> adapter.addPage(Pager(i + 1, f)) }
        // Every tab stays alive, so the news page hears the unread counts from the start.
        pagerVP.offscreenPageLimit = 3
        pagerVP.adapter = adapter

        tabs.forEachIndexed { i, tab -> tab.setOnClickListener { if (guest && i > 0) signIn() else select(i) } }
        findViewById<View>(R.id.main_tab_add).setOnClickListener { if (guest) signIn() else choosePublish() }
        select(0)
    }

    /** Shows the tab's page; the pager tells the pages they entered or left. */
    private fun select(position: Int) {
        pagerVP.setCurrentItem(position, false)
        tabs.forEachIndexed { i, tab -> tab.isSelected = i == position }
    }

    private fun signIn() = startActivity(Intent(this, AuthActivity::class.java))

    private fun choosePublish() {
        val options = arrayOf(BottomMenu.Selection(0, "动态", icon = R.mipmap.ic_dialog_publish_zanmsg),
            BottomMenu.Selection(1, "文章", icon = R.mipmap.ic_dialog_publish_article))
        BottomMenu.show(supportFragmentManager, options) {
            startActivity(Intent(this, if (it == 0) PublishPostActivity::class.java else PublishArticleActivity::class.java))
        }
    }

    /** The news tab's badge: the unread count of comments, likes, reposts and chats. */
    fun resolveNews(count: Int) {
        newsBadgeTV.text = count.toString()
        newsBadgeTV.visibility = View.VISIBLE
    }

    fun clearNotify() {
        newsBadgeTV.visibility = View.GONE
    }
}
