/*
 * Groups a wallet's total, withdrawable, locked and pending-unlock amounts as strings, each
 * defaulting to "0.0".
 */
package com.brinonia.app.models

data class WalletAccount(
    var total_amount: String = "0.0",               // 总资产,
    var withdraw_amount: String = "0.0",            // 可用余额,
    var lock_amount: String = "0.0",                // 锁仓中的
    var unlock_amount: String = "0.0"              // 待解锁
)
