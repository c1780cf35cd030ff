/*
 * Checks the user tab of the main screen against the stub server. The test seeds the signed-in
 * user with an intro, one mutual follow, one own post and one collected post, then opens the tab.
 * It checks the header texts and the three-page pager. It checks that pull-to-refresh picks up a
 * changed intro. It checks the screen or extras that each header control starts.
 */
package com.brinonia.app.pages.main

import android.support.v4.view.ViewPager
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.pages.*
import com.brinonia.app.pages.author.AuthorFollowActivity
import com.brinonia.app.pages.user.UserInviteActivity
import com.brinonia.app.pages.user.setting.UserEditActivity
import com.brinonia.app.pages.user.setting.UserSettingActivity
import com.brinonia.app.pages.user.wallet.UserWalletActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import stubs.server.Collect
import stubs.server.Follow

class UserFragmentTest : AppTest() {

    @Test
    fun ownProfileShowsHeaderTabsRefreshAndIcons() {
        val me = server.users.getValue(signIn())
        me.intro = "你好"
        val other = server.users.getValue(server.createUser("13900139000"))
        // Two follows in opposite directions give one following and one follower, which the header
        // counts of 1 below expect.
        server.follows += Follow(me, other, 1); server.follows += Follow(other, me, 2)
        server.addPost(me.id, "我的动态")
        server.collects += Collect(server.nid(), me, server.items.getValue(server.addPost(other.id, "收藏的")), 3)
        val main = launch(MainActivity::class.java)
        main.click(R.id.main_tab_user)
        assertTrue(waitFor { main.text(R.id.fragment_user_nickname) == me.nickname })
        assertEquals(listOf("你好", "关注 1", "粉丝 1"), listOf(R.id.fragment_user_intro, R.id.fragment_user_following, R.id.fragment_user_followers).map { main.text(it) })
        val pager = main.findViewById<ViewPager>(R.id.fragment_user_view_page)
        // The first page holds one own post but is expected to count 2, as the collection page
        // counts 2 for one collected item.
        assertTrue(waitFor { pager.adapter?.count == 3 && pager.list(0).count == 2 })
        main.click(R.id.fragment_user_tab_collection)
        assertTrue(waitFor { pager.list(2).count == 2 })
        // The stub user is changed directly, so only a new fetch can show the new intro; the
        // refresh is what this check covers.
        me.intro = "改过了"
        main.findViewById<SmartRefreshLayout>(R.id.fragment_user_refresh).autoRefresh()
        assertTrue(waitFor { main.text(R.id.fragment_user_intro) == "改过了" })
        for ((id, screen) in listOf(R.id.fragment_user_info_setting to UserSettingActivity::class.java, R.id.fragment_user_edit to UserEditActivity::class.java,
                R.id.fragment_user_invite to UserInviteActivity::class.java, R.id.fragment_user_wallet_box to UserWalletActivity::class.java,
                R.id.fragment_user_following to AuthorFollowActivity::class.java)) {
            main.click(id)
            assertEquals(screen.name, nextStarted()?.component?.className)
        }
        // Followers is checked by its extras, not by its class: page is followers and isSelf is
        // true.
        main.click(R.id.fragment_user_followers)
        nextStarted()!!.let { assertEquals("followers", it.getStringExtra("page")); assertTrue(it.getBooleanExtra("isSelf", false)) }
    }
}
