/*
 * Carries an access token and its refresh token, type and expiry, plus an active flag.
 */
package com.brinonia.app.models

data class AuthRes(
    val token: String = "",
    val expires_in: String = "",
    val refresh_token: String = "",
    val token_type: String = "",
    val is_active: Boolean = false
)
