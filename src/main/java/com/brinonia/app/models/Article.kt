/*
 * Holds one article in a data class whose fields are all mutable and have defaults, so it can be
 * built with no arguments. The comment, like and repost counts are strings that default to "0".
 */
package com.brinonia.app.models

data class Article(
  var title: String = "",
  var id: Long = 0,
  var images: ArrayList<String> = ArrayList(),
  var image_thumbs: ArrayList<String> = ArrayList(),
  var vote_startd_at: Long = 0,
  var published_at: Long = 0,
  var created_at: Long = 0,
  var author: AuthorInfo? = null,
  var comments: String = "0",
  var likes: String = "0",
  var like: Boolean = false,
  var reposts: String = "0",
  var vote_terminal_at: Long = 0,
  var article_id: Long = 0,
  var countdown: Long = 0,
  var content: String = ""
)
