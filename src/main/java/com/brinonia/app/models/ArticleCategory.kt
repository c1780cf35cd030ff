package com.brinonia.app.models

/**
 * Holds a board category's id and name, defaulting to id 0 and the name "全部".
 */
data class ArticleCategory(var id: Int = 0, var board_name: String = "全部")
