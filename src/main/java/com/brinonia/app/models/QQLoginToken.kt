/*
 * Holds login token fields, each defaulting to zero or an empty string.
 */
package com.brinonia.app.models

data class QQLoginToken(
    val ret: Int = 0,
    val pay_token: String = "",
    val pf: String = "",
    val expires_in: String = "",
    val openid: String = "",
    val pfkey: String = "",
    val msg: String = "",
    val access_token: String = ""
)
