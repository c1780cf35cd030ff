package com.brinonia.app.models

/**
 * 转发/评论的源类型 (Repost.source_type); the values equal HomeType's.
 */
enum class ZanmsgRepostSource(val type: Int) {
    ZANMSG(0),
    ARTICLE(1)
}
