package com.brinonia.app.models

/**
 * 文章草稿
 */
data class UserDraftItem(
    val id: Long = 0L,
    val title: String = "",
    val content: String = "",
    val last_modified_at: Long = 0L,
    val content_length: Int = 0
)
