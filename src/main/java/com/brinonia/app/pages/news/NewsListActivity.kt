/*
 * Shows news in three swipeable pages (like, comment and share), each a NewsListFragment told its
 * category by a "type" argument, under a tab row that follows the pager. onCreate reads the
 * starting type, builds the pages and tabs, and registers a broadcast receiver that puts a dot on
 * each tab with a positive count. It then wires the clicks and the pager listener and starts
 * NotificationService. Category codes and pager positions run in opposite directions, so each maps
 * to the other as 2 minus the value. Leaving the screen returns the starting type with RESULT_OK.
 */
package com.brinonia.app.pages.news

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.broadcasts.NotificationBroadcast
import com.brinonia.app.models.NewsSummary
import com.brinonia.app.models.Pager
import com.brinonia.app.services.NotificationService

class NewsListActivity : BaseAuthActivity() {

    /**
     * Category code from the launching intent, default 0, in the fragments' numbering (0 share, 1
     * comment, 2 like). It picks the first page shown and is never changed by tab switches.
     */
    private var type = 0

    private lateinit var backLL: TextView
    private lateinit var tabLikeTV: TextView
    private lateinit var tabCommentTV: TextView
    private lateinit var tabShareTV: TextView
    private lateinit var tabIndicatorIV: ImageView
    private lateinit var tabLikePointIV: ImageView
    private lateinit var tabCommentPointIV: ImageView
    private lateinit var tabSharePointIV: ImageView
    private lateinit var pagerVP: ViewPager
    private var notificationBroadcast: NotificationBroadcast? = null
    private lateinit var pageAdapter: PagerFragmentAdapter

    /**
     * index uses the type numbering, so 0 highlights the share tab, which sits at pager position
     * 2. The chosen tab turns blue, bold and 17sp, and the other two, matched by view id, go grey,
     * normal and 16sp. An index outside 0..2 changes nothing.
     */
    private fun updateTabSelection(index: Int) {
        val allTabs = listOf(tabLikeTV, tabCommentTV, tabShareTV)
        val selectedTab = when (index) {
            0 -> tabShareTV
            1 -> tabCommentTV
            2 -> tabLikeTV
            else -> null
        }
        selectedTab?.let { selected ->
            selected.setTextColor(ContextCompat.getColor(this, R.color.c_4080d2))
            selected.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            selected.setTypeface(null, Typeface.BOLD)
            allTabs.forEach { tab ->
                if (tab.id != selected.id) {
                    tab.setTextColor(ContextCompat.getColor(this, R.color.c_999999))
                    tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    tab.setTypeface(null, Typeface.NORMAL)
                }
            }
        }
    }

    private fun initViews() {
        backLL = findViewById(R.id.activity_news_list_back)
        tabLikeTV = findViewById(R.id.news_list_tab_like)
        tabCommentTV = findViewById(R.id.news_list_tab_comment)
        tabShareTV = findViewById(R.id.news_list_tab_share)
        tabIndicatorIV = findViewById(R.id.news_list_tab_indicator)
        tabLikePointIV = findViewById(R.id.news_list_tab_like_point)
        tabCommentPointIV = findViewById(R.id.news_list_tab_comment_point)
        tabSharePointIV = findViewById(R.id.news_list_tab_share_point)
        pagerVP = findViewById(R.id.news_list_pager)

        pageAdapter = PagerFragmentAdapter(this.supportFragmentManager)
        pagerVP.adapter = pageAdapter

        val likeFg = NewsListFragment()
        likeFg.setArguments(Bundle().apply {
            putInt("type", 2)
        })
        // Pages are added as like, comment, share, which makes pager positions 0, 1, 2, while
        // their "type" arguments run 2, 1, 0.
        pageAdapter.addPage(Pager(0, likeFg, "点赞"))

        val commentFg = NewsListFragment()
        commentFg.setArguments(Bundle().apply {
            putInt("type", 1)
        })
        pageAdapter.addPage(Pager(1, commentFg, "评论"))

        val shareFg = NewsListFragment()
        shareFg.setArguments(Bundle().apply {
            putInt("type", 0)
        })
        pageAdapter.addPage(Pager(1, shareFg, "转发"))

        // The page-change listener is only added later in bindClickListeners, so the tab highlight
        // for the starting page is set here by hand; pager position is 2 - type.
        when (type) {
            0 -> {
                pagerVP.setCurrentItem(2)
                updateTabSelection(0)
            }
            1 -> {
                pagerVP.setCurrentItem(1)
                updateTabSelection(1)
            }
            2 -> {
                pagerVP.setCurrentItem(0)
                updateTabSelection(2)
            }
        }
    }

    private fun bindClickListeners() {
        backLL.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("type", type))
            finish()
        }
        // Tab clicks only move the pager; the highlight follows through onPageSelected.
        tabLikeTV.setOnClickListener {
            pagerVP.setCurrentItem(0)
        }
        tabCommentTV.setOnClickListener {
            pagerVP.setCurrentItem(1)
        }
        tabShareTV.setOnClickListener {
            pagerVP.setCurrentItem(2)
        }
        pagerVP.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // itemWidth is the margin on each side of the indicator inside a tab, so one page
                // step is indicator width plus 2 * itemWidth, which is tabLikeTV's width. With a
                // 120px tab and a 40px indicator, itemWidth is 40, and position 1 at rest puts the
                // indicator at 40 + 120 = 160.
                val itemWidth = (tabLikeTV.width - tabIndicatorIV.width) / 2.0f
                // Swipe progress is measured against the screen width, not the pager width; 0
                // means the pager is at rest on a page.
                val offset = positionOffsetPixels.toFloat() / resources.displayMetrics.widthPixels
                if (offset == 0.0f) {
                    tabIndicatorIV.translationX = itemWidth + position * (tabIndicatorIV.width + 2 * itemWidth)
                } else {
                    val translationX = (offset * (tabIndicatorIV.width + 2 * itemWidth)) + itemWidth + position * (tabIndicatorIV.width + itemWidth * 2)
                    tabIndicatorIV.translationX = translationX
                }
            }

            override fun onPageSelected(position: Int) {
                // Converts pager position back to type numbering (2 - position) before
                // highlighting.
                when (position) {
                    0 -> updateTabSelection(2)
                    1 -> updateTabSelection(1)
                    2 -> updateTabSelection(0)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    private fun registerCountReceiver() {
        notificationBroadcast = NotificationBroadcast()
        // For each broadcast's NewsSummary, a tab's dot is shown when its count is above zero and
        // hidden otherwise; a null summary leaves the dots unchanged.
        notificationBroadcast?.setListener(object : Function1<NewsSummary?, Unit> {
            override fun invoke(p1: NewsSummary?) {
                updatePointVisibility(p1)
            }

            private fun updatePointVisibility(summary: NewsSummary?) {
                summary?.apply {
                    tabLikePointIV.visibility = if (msg_like > 0) View.VISIBLE else View.GONE
                    tabCommentPointIV.visibility = if (msg_comment > 0) View.VISIBLE else View.GONE
                    tabSharePointIV.visibility = if (msg_repost > 0) View.VISIBLE else View.GONE
                }
            }
        })
        // Listens for the "news_count_update" action until onDestroy unregisters this same
        // receiver.
        registerReceiver(notificationBroadcast, IntentFilter("news_count_update"))
    }

    override fun onBackPressed() {
        // Hands the starting type back to the caller, the same result the back view gives.
        setResult(Activity.RESULT_OK, Intent().putExtra("type", type))
        finish()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_list)
        type = intent.getIntExtra("type", 0)
        initViews()
        registerCountReceiver()
        bindClickListeners()
        NotificationService.start(this)
        NotificationService.update(this, -1)
    }

    override fun onDestroy() {
        // The receiver is registered in onCreate, so it is normally set here; the null check skips
        // unregistering when it never was.
        notificationBroadcast?.let {
            unregisterReceiver(it)
        }
        super.onDestroy()
    }
}
