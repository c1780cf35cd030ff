package com.brinonia.app.models

/**
 * 实名认证状态 (UserRealRes.status)
 */
enum class RealNameStatus(val status: Int) {
    VOID(0),
    PENDING(1),
    PASSED(2),
    REJECTED(3)
}
