package com.brinonia.app.models

/**
 * 微博用户信息 (users/show)
 */
data class WbInfo(val name: String = "", val avatar_large: String = "")
