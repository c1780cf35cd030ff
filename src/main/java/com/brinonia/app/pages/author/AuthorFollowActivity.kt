/*
 * Shows two swipeable AuthorListFragment pages for one user, the first built with type "following"
 * and the second with type "followers", each also given the "userId" extra as an argument. The
 * caller's "isSelf" extra picks first- or third-person tab labels, and its "page" extra picks the
 * opening page. Tab taps, page selection and scroll callbacks all drive the same two highlight
 * methods and the underline's translationX, so the tab styling follows the pager whichever way the
 * page changes. onCreate reads the extras before bindViews and setupPager use them, and bindViews
 * must run before setupListeners and setupPager touch the views.
 */
package com.brinonia.app.pages.author

import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.models.Pager

class AuthorFollowActivity : BaseAuthActivity(), ViewPager.OnPageChangeListener {

    private lateinit var pageAdapter: PagerFragmentAdapter

    private lateinit var backTV: TextView
    private lateinit var authorFollowingTV: TextView
    private lateinit var authorFollowersTV: TextView
    private lateinit var pagerVP: ViewPager
    private lateinit var tabBottomIV: ImageView

    /**
     * Holds the "userId" extra, or -1 when the extra is absent.
     */
    private var userId: Long = 0
    private var isSelf: Boolean = false
    /**
     * Holds the "page" extra, or an empty string when absent; any value other than "following" or
     * "followers" leaves the pager on its first page with no highlight method called.
     */
    private lateinit var pageType: Any

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_author_follow)
        userId = intent.getLongExtra("userId", -1)
        isSelf = intent.getBooleanExtra("isSelf", false)
        bindViews()
        setupListeners()
        setupPager()
    }

    /**
     * Highlight colour and bold go to the following tab while the followers tab returns to black
     * and normal weight; showFollowersTab is the exact mirror.
     */
    private fun showFollowingTab() {
        authorFollowingTV.setTextColor(ContextCompat.getColor(this, R.color.colorTabHighlight))
        authorFollowersTV.setTextColor(ContextCompat.getColor(this, R.color.black))
        authorFollowingTV.setTypeface(null, Typeface.BOLD)
        authorFollowersTV.setTypeface(null, Typeface.NORMAL)
    }

    private fun showFollowersTab() {
        authorFollowingTV.setTextColor(ContextCompat.getColor(this, R.color.black))
        authorFollowersTV.setTextColor(ContextCompat.getColor(this, R.color.colorTabHighlight))

        authorFollowingTV.setTypeface(null, Typeface.NORMAL)
        authorFollowersTV.setTypeface(null, Typeface.BOLD)
    }

    private fun bindViews() {
        authorFollowingTV = findViewById(R.id.activity_author_following_tabbar)
        authorFollowersTV = findViewById(R.id.activity_author_followers_tabbar)
        backTV = findViewById(R.id.activity_author_follow_back)
        tabBottomIV = findViewById(R.id.activity_author_follow_tab_bottom)
        pagerVP = findViewById(R.id.fragment_author_follow_page)
        // Read here rather than in onCreate, so it is set before setupPager compares it.
        pageType = intent.getStringExtra("page") ?: ""
    }

    private fun setupPager() {
        pagerVP.addOnPageChangeListener(this)

        pageAdapter = PagerFragmentAdapter(supportFragmentManager)

        val followingFragment = AuthorListFragment()

        val followingFragmentArg = Bundle()
        followingFragmentArg.putString("type", "following")
        followingFragmentArg.putLong("userId", userId)
        followingFragment.arguments = followingFragmentArg
        // Page index 0 must stay the following list, because tab clicks, onPageSelected and the
        // opening-page choice all assume 0 is following and 1 is followers.
        pageAdapter.addPage(Pager(0, followingFragment, "关注"))

        val followersFragment = AuthorListFragment()
        val followFragmentArg = Bundle()
        followFragmentArg.putString("type", "followers")
        followFragmentArg.putLong("userId", userId)
        followersFragment.arguments = followFragmentArg

        pageAdapter.addPage(Pager(1, followersFragment, "粉丝"))

        pagerVP.adapter = pageAdapter

        // isSelf only changes the wording of the two tab labels; both pages load the same userId
        // either way.
        if (!isSelf) {
            authorFollowingTV.text = "他的关注"
            authorFollowersTV.text = "他的粉丝"
        } else {
            authorFollowingTV.text = "我的关注"
            authorFollowersTV.text = "我的粉丝"
        }

        pagerVP.adapter = pageAdapter

        // Setting currentItem here does not restyle the tabs by itself, so the matching highlight
        // method is called explicitly.
        if (pageType == "following") {
            pagerVP.currentItem = 0
            showFollowingTab()
        } else if (pageType == "followers") {
            pagerVP.currentItem = 1
            showFollowersTab()
        }
    }

    private fun setupListeners() {
        backTV.setOnClickListener {
            finish()
        }

        authorFollowingTV.setOnClickListener {
            pagerVP.currentItem = 0
            showFollowingTab()
        }

        authorFollowersTV.setOnClickListener {
            pagerVP.currentItem = 1
            showFollowersTab()
        }

    }

    /**
     * Moves the underline by one tab width per full page swipe, starting centred under the first
     * tab. Example: tab width 300 and underline 60 give hLineTotal 240 and startOffset 120; at
     * rest on page 0 translationX is 120; halfway on a 1080-pixel screen (540 pixels, realRate
     * 0.5) it is 120 + 120 + 30 = 270; resting on page 1 takes the realRate-zero branch and gives
     * 120 + 240 + 60 = 420, which is 300 + 120.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val hLineTotal = authorFollowingTV.width.toFloat() - tabBottomIV.width
        val startOffset = hLineTotal / 2

        val screenWidth = resources.displayMetrics.widthPixels
        // Page offset in pixels over screen width, running from 0 to 1 across one swipe while the
        // pager spans the screen.
        val realRate = positionOffsetPixels.toFloat() / screenWidth

        if (position == 0) {
            tabBottomIV.translationX = startOffset + 2 * startOffset * (realRate) + tabBottomIV.width * realRate
        } else {
            // At rest on page 1 the general formula would put the underline back under the first
            // tab, so the full one-tab offset is applied instead.
            if (realRate == 0f) {
                tabBottomIV.translationX = startOffset + 2 * startOffset + tabBottomIV.width
            } else {
                tabBottomIV.translationX = startOffset + 2 * startOffset * (realRate) + tabBottomIV.width * realRate
            }
        }
    }

    /**
     * Keeps the tab styling in step after a swipe; positions other than 0 and 1 are ignored.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> showFollowingTab()
            1 -> showFollowersTab()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }
}
