/*
 * Holds one vote's data with defaults for every field; action is nullable and defaults to -1,
 * while collected, images and countdown can change after construction.
 */
package com.brinonia.app.models

data class VoteDetail(

    val id: Long = 0,

    var collected: Boolean = false,//是否收藏

    val title:String="",//投票名称

    val content:String="",//投票文本内容

    var images:ArrayList<String>? = null,//图片

    val status:Int=0,

    val action:Int?=-1,//是否投票

    val self:Boolean=false,

    val created_at: Long = 0,//创建时间戳

    var countdown: Long = 0,//倒计时

)
