// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout), not served by any registry:
// a FrameLayout hosting its content view, with no header or footer. autoRefresh() or a pull down (when the decider
// says the content is at its top) runs the refresh listener; a pull up, or the content scrolled to its end, runs the
// load-more listener unless load-more is off, a load is running or finishLoadMoreWithNoMoreData() was called.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.api.ScrollBoundaryDecider
import com.scwang.smartrefresh.layout.impl.ScrollBoundaryDeciderAdapter
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), RefreshLayout {
    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    private var decider: ScrollBoundaryDecider = ScrollBoundaryDeciderAdapter()
    private var refreshEnabled = true
    private var loadMoreEnabled = true
    private var noMoreData = false
    private var refreshing = false
    private var loading = false
    private var downY = 0f

    fun setOnRefreshListener(listener: OnRefreshListener) { refreshListener = listener }
    fun setOnLoadMoreListener(listener: OnLoadMoreListener) { loadMoreListener = listener }
    fun setScrollBoundaryDecider(decider: ScrollBoundaryDecider) { this.decider = decider }
    fun setEnableRefresh(enabled: Boolean) { refreshEnabled = enabled }
    fun setEnableLoadMore(enabled: Boolean) { loadMoreEnabled = enabled }
    fun setNoMoreData(noMoreData: Boolean) { this.noMoreData = noMoreData }
    fun resetNoMoreData() = setNoMoreData(false)
    override fun finishRefresh(success: Boolean) { refreshing = false }
    override fun finishLoadMore(success: Boolean) { loading = false }
    fun finishLoadMoreWithNoMoreData() { loading = false; noMoreData = true }
    fun closeHeaderOrFooter() { refreshing = false; loading = false }

    /** Posted, as the real one starts after layout: callers set the listener right after calling it. */
    fun autoRefresh() { Handler(Looper.getMainLooper()).post { refresh(null) } }
    fun autoLoadMore() = loadMore(null)

    private fun refresh(content: View?) {
        if (refreshing || !refreshEnabled || content != null && !decider.canRefresh(content)) return
        refreshing = true
        refreshListener?.onRefresh(this)
    }

    private fun loadMore(content: View?) {
        if (loading || refreshing || !loadMoreEnabled || noMoreData || content != null && !decider.canLoadMore(content)) return
        loading = true
        loadMoreListener?.onLoadMore(this)
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnScrollChangeListener { v, _, _, _, _ ->
            if (v.canScrollVertically(-1) && !v.canScrollVertically(1)) loadMore(v)
        }
    }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        super.dispatchTouchEvent(e)
        if (e.actionMasked == MotionEvent.ACTION_DOWN) downY = e.y
        if (e.actionMasked == MotionEvent.ACTION_UP) {
            val dy = e.y - downY
            val slop = ViewConfiguration.get(context).scaledTouchSlop
            val content = getChildAt(0) ?: this
            if (dy > slop) refresh(content) else if (dy < -slop) loadMore(content)
        }
        return true
    }
}
