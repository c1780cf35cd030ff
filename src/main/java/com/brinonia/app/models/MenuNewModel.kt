/*
 * Menu entry data; only id is required, and icon and tipColor may be null.
 */
package com.brinonia.app.models

data class MenuNewModel(
    var id: Int,
    var icon: Int? = null,
    var label: String = "",
    var content: String = "",
    var tip: String = "",
    var tipColor: Int? = null,
    var arrowShow: Boolean = true,
    var lineShow: Boolean = true,
    var title: String = ""
)
