package com.brinonia.app.models

/**
 * amount defaults to an empty string, not "0.0" as in WalletAccount.
 */
data class WalletTx(
    var id: Long = 0L,            // 交易记录ID,
    var type: Int = 0,                // 交易类型,
    var amount: String = "",    // 交易金额,
    var status: Int = 0,            //交易状态,
    var created_at: Long = 0,    // 创建时间,
    var from_nickname: String = "",          // 交易来源用户昵称,
    var to_nickname: String = ""           // 交易目标用户昵称
)
