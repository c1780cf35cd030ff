/*
 * Mutable record linked to article_id; images and image_thumbs default to a list holding one empty
 * string rather than an empty list.
 */
package com.brinonia.app.models

data class UserVote(
    var id:Long = 0L,
    var article_id:Long = 0L,
    var title: String = "",
    var images:ArrayList<String> = arrayListOf(""),
    var image_thumbs:ArrayList<String> = arrayListOf(""),
    var created_at:Long = 0L,
    var status:Int = 0,
    var board_name: String = "",
    var vote_type:Int = 0
)
