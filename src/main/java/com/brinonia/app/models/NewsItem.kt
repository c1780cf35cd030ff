/*
 * Holds one news notification: author, origin, creation time, read flag, sender and recipient ids
 * and nicknames, comment and reply details, and a repost id.
 */
package com.brinonia.app.models

/**
 * Every parameter has a default, so NewsItem() builds an empty record; only comment can be
 * reassigned.
 */
data class NewsItem(val id: Long= 0,
                    val user: AuthorInfo? = null,
                    val origin: NewsOrigin? = null,
                    val created_at: Long= 0,
                    val is_read: Boolean = false,
                    val target_type: Int= 0,
                    val from_user_id: Long= 0,
                    val from_nickname: String= "",
                    val to_user_id: Long= 0,
                    val to_nickname: String = "",
                    var comment: String = "",
                    val comment_id: Long= 0,
                    val reply_to: AuthorInfo? = null,
                    val base_comment: BaseComment? = null,
                    val under_comment_id: Long= 0,
                    val reposted_id: Long= 0)
