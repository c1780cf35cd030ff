/*
 * Holds one read-only token record; each string field has a default, and expires_in defaults to
 * zero.
 */
package com.brinonia.app.models

data class WxLoginToken(
    val access_token: String = "",
    val expires_in: Long = 0,
    val refresh_token: String = "",
    val openid: String = "",
    val scope: String = "",
    val unionid: String = ""
)
