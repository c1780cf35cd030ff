/*
 * Holds one conversation entry: author, content and its type code, two timestamps, unread count
 * and two display flags. Unlike the comment models, it has no Parcel support.
 */
package com.brinonia.app.models

data class ConversationItem(
        val id: Long = 0,
        val user: AuthorInfo? = null,
        val content: String = "",
        val content_type:Int=0,
        val content_created_at: Long = 0,
        val created_at: Long = 0,
        val unread_count: Long = 0,
        val is_self: Boolean = false,
        val is_show_time: Boolean = false
) {

}
