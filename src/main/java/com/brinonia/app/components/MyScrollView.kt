/*
 * Same pattern on a plain ScrollView: every onScrollChanged call forwards the new top offset t to
 * the single listener set through setOnScrollListener, after the superclass has handled the
 * change.
 */
package com.brinonia.app.components

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * 自定义ScrollView，只能竖向滑动
 */
class MyScrollView : ScrollView {

    /**
     * 滚动监听
     */
    private var scrollListener: ScrollViewScrollListener? = null

    interface ScrollViewScrollListener {
        fun onScrolledY(y: Int)
    }

    constructor(context: Context) : super(context)

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Skipped while no listener is set; setting a new one replaces the old.
        scrollListener?.onScrolledY(t)
    }

    fun setOnScrollListener(listener: ScrollViewScrollListener) {
        scrollListener = listener
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
}
