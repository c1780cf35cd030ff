package com.brinonia.app.models

/**
 * 邀请码
 */
data class UserInviteCode(val inv_code: String = "")
