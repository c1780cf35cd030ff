/*
 * Hosts two CollectionListFragment pages in a ViewPager, one built with the type argument
 * "articles" and one with "zanmsgs", under a two-tab header with a sliding indicator image.
 * onCreate must bind views before setting up pages and listeners, since both read the lateinit
 * fields. Tab taps set the pager item and recolour the tabs. Swipes reach onPageSelected for the
 * same recolouring and onPageScrolled to move the indicator.
 */
package com.brinonia.app.pages.user.collection

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.models.Pager

/**
 * Registers itself as the pager's page-change listener in setupListeners, so the three overrides
 * below receive the pager's scroll and selection events.
 */
class UserCollectionsActivity : BaseAuthActivity(), ViewPager.OnPageChangeListener {
    private lateinit var pager: ViewPager
    private lateinit var articleTab: TextView
    private lateinit var zanmsgTab: TextView
    private lateinit var backView: TextView
    private lateinit var tabBottomImage: ImageView
    private lateinit var pageAdapter: PagerFragmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_collections)

        bindViews()
        setupPages()
        setupListeners()
    }

    private fun bindViews() {
        pager = findViewById(R.id.user_collections_pager)
        articleTab = findViewById(R.id.user_collections_article_tabbar)
        zanmsgTab = findViewById(R.id.user_collections_zanmsg_tabbar)
        tabBottomImage = findViewById(R.id.user_collections_tab_bottom)
        backView = findViewById(R.id.user_collections_back)
    }

    /**
     * Page indices 0 and 1 must match the positions used by the tab click handlers and
     * onPageSelected, so adding or reordering pages must keep them in step.
     */
    private fun setupPages() {
        pageAdapter = PagerFragmentAdapter(supportFragmentManager)
        pageAdapter.addPage(Pager(0, CollectionListFragment().also {
            it.arguments = Bundle().also { bundle -> bundle.putString("type", "articles") }
        }, "文章"))
        pageAdapter.addPage(Pager(1, CollectionListFragment().also { it.arguments = Bundle().also { bundle -> bundle.putString("type", "zanmsgs") }}, "动态"))
        pager.adapter = pageAdapter
    }

    private fun highlightArticleTab() {
        articleTab.setTextColor(ContextCompat.getColor(this, R.color.colorHighlightText))
        zanmsgTab.setTextColor(ContextCompat.getColor(this, R.color.colorAuxiliaryText))
    }

    private fun highlightZanmsgTab() {
        articleTab.setTextColor(ContextCompat.getColor(this, R.color.colorAuxiliaryText))
        zanmsgTab.setTextColor(ContextCompat.getColor(this, R.color.colorHighlightText))
    }

    private fun setupListeners() {
        pager.addOnPageChangeListener(this)

        backView.setOnClickListener { finish() }

        articleTab.setOnClickListener {
            pager.currentItem = 0
            highlightArticleTab()
        }

        zanmsgTab.setOnClickListener {
            pager.currentItem = 1
            highlightZanmsgTab()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // The indicator is centred under a tab and slides with the pager's scroll offset.
        val mTabIndicatorPadding = (articleTab.width - tabBottomImage.width) / 2f
        // scroll is the offset as a fraction of screen width, so it runs from 0 to 1 across one
        // page only when the pager spans the screen. Since 2 * padding + indicator width equals
        // the tab width, the indicator moves one tab width per page: with a 200px tab and a 40px
        // indicator, padding is 80, and position 0 at scroll 0.5 gives 80 + 200 * 0.5 = 180.
        val scroll = positionOffsetPixels.toFloat() / resources.displayMetrics.widthPixels
        if (position == 0) {
            tabBottomImage.translationX = mTabIndicatorPadding + (2 * mTabIndicatorPadding + tabBottomImage.width) * scroll
        } else {
            // At rest on page 1 the indicator sits one padding plus one tab width in, e.g. 80 +
            // 200 = 280 with the numbers above, centred under the second tab.
            if (scroll == 0f) {
                tabBottomImage.translationX = 2 * mTabIndicatorPadding + tabBottomImage.width + mTabIndicatorPadding
            } else {
                tabBottomImage.translationX = mTabIndicatorPadding + (2 * mTabIndicatorPadding + tabBottomImage.width) * scroll
            }
        }
    }

    /**
     * Only positions 0 and 1 exist, so no other value is handled.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> highlightArticleTab()
            1 -> highlightZanmsgTab()
        }
    }
}
