package com.brinonia.app.models

/**
 * Holds the image string used when sharing an article; it has no default, so every caller must
 * supply it.
 */
data class ArticleShare(val image: String)
