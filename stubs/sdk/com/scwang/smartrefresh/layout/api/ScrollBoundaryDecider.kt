// Stand-in for SmartRefreshLayout 1.x's com.scwang.smartrefresh.layout.api.ScrollBoundaryDecider: tells whether the
// content is at its top (a pull down may refresh) or at its end (a pull up may load more).
package com.scwang.smartrefresh.layout.api

import android.view.View

interface ScrollBoundaryDecider {
    fun canRefresh(content: View): Boolean
    fun canLoadMore(content: View): Boolean
}
