package com.brinonia.app.models

/**
 * 搜索页的入口: 内容或用户
 */
enum class SearchType(val type: Int) {
    ZANS(0),
    USERS(1)
}
