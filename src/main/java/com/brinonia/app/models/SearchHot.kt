package com.brinonia.app.models

/**
 * 热门推荐
 */
data class SearchHot(
    var id: Long = 0L,
    var cover: String = "",
    var title: String = "",
)
