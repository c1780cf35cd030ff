/*
 * Registration flow that hosts three fragments in a NoSwipeViewPager: interest boards, recommended
 * follows and a registration guide. onCreate sets the layout, initViews builds the adapter and
 * adds the pages, and initListeners attaches a page listener. Every callback of that listener has
 * an empty body.
 */
package com.brinonia.app.pages.auth

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.WindowManager

import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.components.NoSwipeViewPager
import com.brinonia.app.models.Pager

class AuthRegisterActivity : BaseAuthActivity() {
    /** 视图控件 */
    private lateinit var pagerNSVP: NoSwipeViewPager
    private lateinit var adapter: PagerFragmentAdapter

    private fun initViews(){
        // 关联控件
        pagerNSVP = findViewById(R.id.register_pager)
        // The adapter is attached before the pages are added. Each Pager's index (0, 1, 2) matches
        // its add order, so page 0 is the interest board.
        adapter = PagerFragmentAdapter(supportFragmentManager)
        pagerNSVP.adapter = adapter
        // 1-兴趣板块
        adapter.addPage(
            Pager(
                0,
                InterestBoardFragment(),
                "兴趣板块"
            )
        )
        // 2-推荐关注
        adapter.addPage(
            Pager(
                1,
                RecommendFollowFragment(),
                "推荐关注"
            )
        )
        // 3-引导注册
        adapter.addPage(
            Pager(
                2,
                GuideRegisterFragment(),
                "引导注册"
            )
        )
    }
    private fun initListeners(){
        // 页面监听
        pagerNSVP.addOnPageChangeListener(PageChangeListener())
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_register)
        initViews()
        initListeners()
    }

    /** ViewPager监听 */
    class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }
        /**
         * This receives the newly selected page index but does nothing with it.
         */
        override fun onPageSelected(position: Int) {
        }
    }
}
