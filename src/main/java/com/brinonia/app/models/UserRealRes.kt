/*
 * Holds an Int status plus real_name and id_num strings, which default to empty.
 */
package com.brinonia.app.models

data class UserRealRes(
    val status:Int = 0,
    val real_name:String? = "",
    val id_num:String? = ""
)
