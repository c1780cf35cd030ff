package com.brinonia.app.models

/**
 * Counts such as likes, reposts and comments are strings; likes, like, collected and comments are
 * var so they can be changed in place.
 */
data class UserZanmsg(
    val id: Long = 0,
    val author: AuthorInfo? = null,

    val zanmsg_type: Int = 2, //动弹类型

    val repost_overview: Repost? = null, //转发的动弹

    val content: String = "", //文本内容

    val images: ArrayList<String>? = null, //图片

    val image_thumbs: ArrayList<String>? = null, //图片缩略图

    var likes: String = "",//点赞

    val reposts: String? = "",//转发

    var like: Boolean = false,//是否点赞

    var collected: Boolean = false,//是否收藏

    val created_at: Long = 0,//创建时间戳

    val vote_terminal_at:Long=0,//投票截止时间

    val title:String="",//标题

    var comments:String="",//评论数

    val board_name:String="",

    val status:Int=0,

    )
