package com.brinonia.app.models

/**
 * 搜索类型, sent as `t`; the value is also the tab position in SearchResultActivity.
 */
enum class Search(val type: Int) {
    ALL(0),
    USER(1),
    PUBLISHED_ARTICLE(2),
    ZANMSG(3),
    VOTIGN_ARTICLE(4)
}
