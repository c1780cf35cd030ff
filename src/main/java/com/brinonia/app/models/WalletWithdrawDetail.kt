/*
 * Holds one read-only withdrawal record; its amount defaults to "0.0" and its timestamps default
 * to zero.
 */
package com.brinonia.app.models

data class WalletWithdrawDetail(
    val id: Long = 0,
    val amount: String = "0.0",
    val status: Int = 0,
    val msg: String = "",
    val processed_at: Long = 0,
    val created_at: Long = 0,
    val updated_at: Long = 0
)
