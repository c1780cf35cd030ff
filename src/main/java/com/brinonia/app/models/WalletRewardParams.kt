package com.brinonia.app.models

/**
 * These are plain Ints with no range check; each defaults to 0.
 */
data class WalletRewardParams(
    var type: Int = 0 ,  // 查询类型,
    var year: Int = 0,   // 年,
    var month: Int = 0   // 月
)
