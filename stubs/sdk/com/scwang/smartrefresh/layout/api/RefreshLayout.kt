// Stand-in for SmartRefreshLayout 1.x's com.scwang.smartrefresh.layout.api.RefreshLayout, the layout as its
// listeners see it (SmartRefreshLayout implements it).
package com.scwang.smartrefresh.layout.api

interface RefreshLayout {
    fun finishRefresh(success: Boolean = true)
    fun finishLoadMore(success: Boolean = true)
}
