package com.brinonia.app.models

/**
 * 通知里被回复的原评论
 */
data class BaseComment(val comment: String = "")
