/*
 * Menu entry data where only id is required; icon may be null, text defaults empty.
 */
package com.brinonia.app.models

data class MenuModel(
    var id: Int,
    var icon: Int? = null,
    var first: String = "",
    var second: String = "",
    var third: String = "",
    var notification: Int = 0,
    var spit: Boolean = false
)
