package com.brinonia.app.models

/**
 * 搜索返回结果模型
 */
data class SearchItem (val data: Any? = null, val total: Int = 0, var cursor: String = "", val type: Int = 0)
