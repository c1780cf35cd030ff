/*
 * A ViewPager that calls HmageConfig's onStart hook when a drag begins and its onClose hook when
 * the pager comes to rest, and keeps a scrolling flag over that span.
 */
package com.fenmetro.hmage.picker

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import com.fenmetro.hmage.HmageConfig

class HmageOriginPager : ViewPager, ViewPager.OnPageChangeListener {


    /**
     * True from the first drag until the next idle state, and it stays true while the pager
     * settles after a release.
     */
    var scrolling = false

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    // Registered through a forwarder: as its own listener, onPageScrolled (ViewPager's, overridden
    // below) would dispatch to itself without end.
    init {
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) = this@HmageOriginPager.onPageScrollStateChanged(state)
        })
    }

    override fun onPageScrollStateChanged(state: Int) {

        when (state) {
            SCROLL_STATE_IDLE -> {
                // Also runs on idle states that follow no drag, such as the end of a programmatic
                // smooth scroll.
                HmageConfig.onClose?.invoke(context)
                scrolling = false
            }
            SCROLL_STATE_SETTLING -> {

            }
            SCROLL_STATE_DRAGGING -> {
                HmageConfig.onStart?.invoke(context)
                scrolling = true
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {

    }
}
