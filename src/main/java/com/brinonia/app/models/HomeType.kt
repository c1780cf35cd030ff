package com.brinonia.app.models

/**
 * 首页内容类型 (Zans.type): 0 动态, 1 文章.
 */
enum class HomeType(val type: Int) {
    ZANMSG(0),
    ARTICLE(1)
}
