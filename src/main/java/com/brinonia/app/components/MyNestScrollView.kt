/*
 * Extends NestedScrollView so that each scroll change passes its new vertical offset to at most
 * one registered listener; the horizontal offsets go only to the superclass.
 */
package com.brinonia.app.components

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet

/**
 * 自定义ScrollView，只能竖向滑动
 */
class MyNestScrollView : NestedScrollView {

    /**
     * 滚动监听
     */
    private var scrollListener: NestScrollViewScrollListener? = null

    interface NestScrollViewScrollListener {
        fun onScrolledY(y: Int)
    }

    constructor(context: Context) : super(context)

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // t is the new top scroll position; nothing is sent until setOnScrollListener runs, and
        // each later call replaces the earlier listener.
        scrollListener?.onScrolledY(t)
    }

    fun setOnScrollListener(listener: NestScrollViewScrollListener) {
        scrollListener = listener
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
}
