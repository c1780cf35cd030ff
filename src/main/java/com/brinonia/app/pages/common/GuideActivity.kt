/*
 * Builds a three-page intro in a ViewPager and draws a dot indicator that slides as the user
 * swipes. onCreate sets the layout and window flags, then calls initPages before
 * initPointIndicator, which needs the views initPages binds. The page width for the dot offset is
 * not known in advance. The scroll listener uses the largest scroll offset seen so far as that
 * width.
 */
package com.brinonia.app.pages.common

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.components.ViewPagerPoint
import com.brinonia.app.fragments.GuideFragment
import com.brinonia.app.models.Pager
import com.brinonia.app.util.CommonUtils

class GuideActivity : BaseAuthActivity() {
    private lateinit var pagerVP: ViewPager
    private lateinit var pageAdapter: PagerFragmentAdapter
    private var viewPagerPoint: ViewPagerPoint? = null
    private lateinit var pointBox: LinearLayout
    /**
     * Largest positionOffsetPixels seen so far, used as the page width in pixels; it stays 0 until
     * the first scroll.
     */
    private var maxOffset = 0

    private fun initPages() {
        pagerVP = findViewById(R.id.guide_pager)
        pointBox = findViewById(R.id.guide_point_current)

        pageAdapter = PagerFragmentAdapter(supportFragmentManager)
        pagerVP.adapter = pageAdapter

        // Each fragment gets its index under "currPage", and Pager pairs the same index with the
        // fragment.
        val frag0 = GuideFragment()
        val args0 = Bundle()
        args0.putInt("currPage", 0)
        frag0.arguments = args0
        pageAdapter.addPage(Pager(0, frag0))

        val frag1 = GuideFragment()
        val args1 = Bundle()
        args1.putInt("currPage", 1)
        frag1.arguments = args1
        pageAdapter.addPage(Pager(1, frag1))

        val frag2 = GuideFragment()
        val args2 = Bundle()
        args2.putInt("currPage", 2)
        frag2.arguments = args2
        pageAdapter.addPage(Pager(2, frag2))
    }

    private fun initPointIndicator() {
        viewPagerPoint = ViewPagerPoint(this)
        // The dot count of 3 matches the three pages added in initPages.
        viewPagerPoint?.setCount(3)
        viewPagerPoint?.setCircleRadius(10)

        // Clearing first means a repeated call does not stack a second indicator.
        pointBox.removeAllViews()

        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_HORIZONTAL

        // 根据底部虚拟按键行的高度调整绘制高度
        val boxLayoutParams = pointBox.layoutParams as ConstraintLayout.LayoutParams
        // Margin = navigation bar height + 40dp in pixels; the cast needs pointBox's parent to be
        // a ConstraintLayout.
        boxLayoutParams.bottomMargin = CommonUtils.getNavigationBarHeight(this) + CommonUtils.dipToPixels(this, 40f)

        pointBox.addView(viewPagerPoint, params)

        pagerVP.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Offset 0 means the pager is settled, so the dot stays put. E.g. maxOffset 1080,
                // position 1, offset 540 gives 1620.
                if (positionOffsetPixels > 0) {
                    viewPagerPoint?.setTranslateX(maxOffset * position + positionOffsetPixels)
                }

                // Updated after the translation, so each frame uses the largest value from earlier
                // frames.
                if (positionOffsetPixels > maxOffset) {
                    maxOffset = positionOffsetPixels
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
            }

        })
    }

    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427367)
        // These flags let content draw under the system bars, which is why the dot margin adds the
        // navigation bar height.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setStatusFontDark()

        initPages()
        initPointIndicator()
    }
}
