package com.brinonia.app.models

/**
 * 加载更多的状态
 */
enum class LoadMoreStatus(val status: Int) {
    SUCCESS(0),
    PENDING(1),
    NOMOREDATA(2)
}
