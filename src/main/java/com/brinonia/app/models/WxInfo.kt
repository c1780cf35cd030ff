/*
 * Holds one read-only profile record; every field has a default, so it can be built with no
 * arguments, and sex defaults to 1.
 */
package com.brinonia.app.models

data class WxInfo(
    val openid: String = "",
    val nickname: String = "",
    val sex: Int = 1,
    val province: String = "",
    val city: String = "",
    val country: String = "",
    val headimgurl: String = "",
    val unionid: String = ""
)
