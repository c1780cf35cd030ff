/*
 * One lock record; only created_at has no default and must be given.
 */
package com.brinonia.app.models

data class WalletLock(
    val id: Long = 0L,               // 锁仓记录ID,
    val amount: String = "",  // 锁仓金额,
    val type: Int = 0,                   // 锁仓类型
    val created_at: Long,  // 创建时间
)
