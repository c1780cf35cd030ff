package com.brinonia.app.models

/**
 * 短信验证码用途, sent as "sms_symbol" to /sms_sender.
 */
enum class SmsSymbol(val type: Int) {
    LOGIN(1),
    REGISTRATION(2),
    RESET_LOGIN_PASSWD(3)
}
