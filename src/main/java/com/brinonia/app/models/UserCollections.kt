package com.brinonia.app.models

/**
 * 收藏: article_id or zanmsg_id names the collected item (0 when it is the other kind).
 */
data class UserCollections(
    val id: Long = 0L,
    val status: Int = 0,
    val article_id: Long = 0L,
    val zanmsg_id: Long = 0L,
    val repost_overview: Repost? = null,
    val title: String = "",
    val content: String = "",
    val image_thumbs: ArrayList<String>? = null,
    var collected: Boolean = true,
    val created_at: Long = 0L
)
