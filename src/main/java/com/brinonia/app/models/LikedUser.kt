/*
 * Record of a user who liked something; every field defaults to zero or empty.
 */
package com.brinonia.app.models

data class LikedUser(
    var id: Long = 0L,
    var user_id: Long =0,
    var avatar: String = "",
    var nickname: String = "",
    var self_intro: String = "",
    var liked_at: Long = 0,
)
