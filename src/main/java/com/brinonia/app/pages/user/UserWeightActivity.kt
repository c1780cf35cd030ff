/*
 * Shows the user's weight history in three pages of WeightLogFragment, types 0, 1 and 2. Every
 * page receives the same "self_weight" value taken from the intent. Plain text views act as tabs,
 * and a separate image slides beneath them as the indicator. Tab clicks set the pager item and
 * restyle the tabs; swipes restyle through onPageSelected and move the indicator through
 * onPageScrolled. onCreate must run initViews before setupPagers, because setupPagers needs the
 * adapter and the tab views.
 */
package com.brinonia.app.pages.user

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

class UserWeightActivity : BaseAuthActivity() {

    lateinit private var backTV: TextView
    lateinit private var tabLockTV: TextView
    lateinit private var tabLikeTV: TextView
    lateinit private var tabPredictionTV: TextView
    lateinit private var tabIndicatorIV: ImageView

    lateinit private var pagerVP: ViewPager
    lateinit private var pageAdapter: PagerFragmentAdapter

    /**
     * Read from the intent's "type" extra; used as both the first page index and the first
     * highlighted tab.
     */
    private var initialType: Int = -1
    private var selfWeight: String = "0.0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_weight)
        initialType = intent.getIntExtra("type", -1)
        // getStringExtra returns null when the extra is absent, so "0.0" is used instead.
        selfWeight = intent.getStringExtra("self_weight") ?: "0.0"
        initViews()
        setupPagers()
        setListeners()
    }

    private fun initViews() {
        backTV = findViewById(R.id.user_weight_detail_back)
        tabLockTV = findViewById(R.id.user_weight_lock)
        tabLikeTV = findViewById(R.id.user_weight_like)
        tabPredictionTV = findViewById(R.id.user_weight_prediction)
        tabIndicatorIV = findViewById(R.id.user_weight_indicator)
        pagerVP = findViewById(R.id.user_weight_pager)
        pageAdapter = PagerFragmentAdapter(supportFragmentManager)
        pagerVP.adapter = pageAdapter
    }

    private fun setListeners() {
        backTV.setOnClickListener { finish() }
        tabLockTV.setOnClickListener {
            pagerVP.currentItem = 0
            highlightTab(0)
        }
        tabLikeTV.setOnClickListener {
            pagerVP.currentItem = 1
            highlightTab(1)
        }
        tabPredictionTV.setOnClickListener {
            pagerVP.currentItem = 2
            highlightTab(2)
        }
        pagerVP.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Offset that centers the indicator under a tab
                var itemTranslateX: Float = ((tabLockTV.width.toFloat() - tabIndicatorIV.width) / 2)
                // The screen width is treated as the page width when turning the pixel offset into
                // a fraction of a page.
                val width = resources.displayMetrics.widthPixels

                // A zero offset means the pager rests exactly on a page.
                if ((positionOffsetPixels.toFloat() / width) == 0.0f) {
                    // With tabLockTV at x = 0 and the numbers above, position 2 gives 200*2 + 80 =
                    // 480.
                    tabIndicatorIV.translationX = ((itemTranslateX * 2 + tabIndicatorIV.width) * position) + itemTranslateX + tabLockTV.x
                } else {
                    // Halfway through a swipe from page 0 on a 1080px screen, the offset is 540.
                    // That gives 0.5*200 + 80 + 0 = 180, midway between 80 and 280.
                    tabIndicatorIV.translationX = positionOffsetPixels.toFloat() / width * (itemTranslateX * 2 + tabIndicatorIV.width) + itemTranslateX + ((itemTranslateX * 2 + tabIndicatorIV.width) * position) + tabLockTV.x
                }
            }

            override fun onPageSelected(position: Int) {
                // Page positions map one-to-one to tab indexes.
                when (position) {
                    0 -> highlightTab(0)
                    1 -> highlightTab(1)
                    2 -> highlightTab(2)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    private fun setupPagers() {
        var lockFragment = WeightLogFragment()
        val lockFragmentBundle = Bundle()
        lockFragmentBundle.putInt("type", 0)
        lockFragmentBundle.putString("self_weight", selfWeight)
        lockFragment.arguments = lockFragmentBundle

        pageAdapter.addPage(Pager(0, lockFragment, "锁仓权重"))

        var likeFragment = WeightLogFragment()
        val likeFragmentBundle = Bundle()
        likeFragmentBundle.putInt("type", 1)
        likeFragmentBundle.putString("self_weight", selfWeight)
        likeFragment.arguments = likeFragmentBundle
        pageAdapter.addPage(Pager(1, likeFragment, "净赞权重"))

        var predictionFragment = WeightLogFragment()
        val predictionFragmentBundle = Bundle()
        predictionFragmentBundle.putInt("type", 2)
        predictionFragmentBundle.putString("self_weight", selfWeight)
        predictionFragment.arguments = predictionFragmentBundle
        pageAdapter.addPage(Pager(2, predictionFragment, "预测权重"))

        // Listeners are not yet attached, and setting the current item to 0 fires no page change.
        // The initial tab is therefore highlighted explicitly here.
        pagerVP.currentItem = initialType
        highlightTab(initialType)
    }

    /**
     * Bolds the selected tab in the main colour and resets the others to normal weight in black20.
     * It finds the other tabs by comparing view ids, so the three tabs need distinct ids.
     */
    private fun highlightTab(type: Int) {
        var tabs = arrayListOf(tabLockTV, tabLikeTV, tabPredictionTV)
        var curTab = tabs[type]
        curTab.setTypeface(null, Typeface.BOLD)
        curTab.setTextColor(ContextCompat.getColor(this, R.color.colorMain))
        for (t in tabs) {
            if (t.id != curTab.id) {
                t.setTypeface(null, Typeface.NORMAL)
                t.setTextColor(ContextCompat.getColor(this, R.color.black20))
            }
        }
    }

}
