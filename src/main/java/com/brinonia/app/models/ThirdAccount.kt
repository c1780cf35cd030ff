/*
 * Pairs a user id with third-party account identifiers; only the three nickname fields accept
 * null.
 */
package com.brinonia.app.models

data class ThirdAccount(
        val user_id: Long = 0,
        val wx_openid: String = "",
        val wx_unionid: String = "",
        val qq_openid: String = "",
        val wb_access_token: String = "",
        val wx_nickname: String? = "",
        val qq_nickname: String? = "",
        val wb_nickname: String? = ""
)
