package com.brinonia.app.models

/**
 * 重置密码的方式, sent as "channel" to /user/password/reset: 旧密码或短信验证码.
 */
enum class Channel(val type: Int) {
    PASSWORD(1),
    SMS(2)
}
