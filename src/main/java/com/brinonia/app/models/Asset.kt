/*
 * Holds one currency's settings on one chain as an immutable value, with defaults for every
 * property so it can be built without arguments.
 */
package com.brinonia.app.models

/**
 * Amounts and the fee rate stay as strings; deposits default to disabled and withdrawals to
 * enabled.
 */
data class Asset(
    val id: Long = 0,
    val chain: String = "",
    val confirm: Int = 0,
    val currency: String = "",
    val decimals: Int = 8,
    val deposit_enabled: Boolean = false,
    val deposit_min_amount: String = "",
    val fullname: String = "",
    val logo_url: String = "",
    val tips: String = "",
    val withdraw_enabled: Boolean = true,
    val withdraw_fee_rate: String = "",
    val withdraw_max_amount: String = "",
    val withdraw_min_amount: String = "",
    val withdraw_precision: Int = 0,
)
