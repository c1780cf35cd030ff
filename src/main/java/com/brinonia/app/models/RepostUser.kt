package com.brinonia.app.models

/**
 * 转发用户数据
 */
data class RepostUser(
        var id: Long = 0L,
        var user_id: Long = 0L,
        var avatar: String = "",
        var nickname: String = "",
        var comment: String = "",
        var created_at: Long,
        )
