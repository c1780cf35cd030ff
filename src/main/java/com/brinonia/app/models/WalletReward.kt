package com.brinonia.app.models

/**
 * Every field is nullable and defaults to an empty string, so readers must handle both null and
 * "".
 */
data class WalletReward(
    var reward_like: String? = "", // 点赞收益,
    var reward_vote: String? = "", // 帮顶收益,
    var reward_creation: String? = "", // 原创收益,
    var reward_invitation: String? = "", // 邀请收益,
    var reward_tip: String? = "", // 打赏收益,
    var total_reward: String? = "", // 总收益,
    var date: String? = "" // 数据日期,
)
