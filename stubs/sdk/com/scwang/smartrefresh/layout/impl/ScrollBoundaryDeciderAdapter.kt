// Stand-in for SmartRefreshLayout 1.x's com.scwang.smartrefresh.layout.impl.ScrollBoundaryDeciderAdapter, the default
// decider: the content is at its top when it can't scroll up, at its end when it can't scroll down.
package com.scwang.smartrefresh.layout.impl

import android.view.View
import com.scwang.smartrefresh.layout.api.ScrollBoundaryDecider

open class ScrollBoundaryDeciderAdapter : ScrollBoundaryDecider {
    override fun canRefresh(content: View) = !content.canScrollVertically(-1)
    override fun canLoadMore(content: View) = !content.canScrollVertically(1)
}
