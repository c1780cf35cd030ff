/*
 * Holds one lock and unlock record whose amounts are kept as strings; status is the only field
 * that can change after construction.
 */
package com.brinonia.app.models

data class WalletUnlock(
    val id: Long = 0,
    val lock_amount: String = "",
    val unlock_amount: String = "",
    val total_amount: String = "",
    var status: Int = 0,
    val week: Int = 0,
    val date: Long = 0
)
