/*
 * Holds a minimal read-only token record: an access token and its expires_in value, both with
 * defaults.
 */
package com.brinonia.app.models

data class WxToken(
    val access_token: String = "",
    val expires_in: Long = 0
)
