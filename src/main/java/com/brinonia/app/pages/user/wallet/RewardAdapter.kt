/*
 * Lists reward records in a RecyclerView with one trailing footer row. The position equal to the
 * record count is the footer (type 20), and every earlier position is a record row (type 21). Each
 * record row shows a formatted date, one reward kind and its signed amount. Taps on a record row
 * go to an optional listener along with that row's position. setData swaps the whole list and
 * redraws it.
 */
package com.brinonia.app.pages.user.wallet

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.WalletReward
import com.brinonia.app.util.CommonUtils

class RewardAdapter(_data: ArrayList<WalletReward>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var rewards: ArrayList<WalletReward> = _data

    /**
     * This stays null until setOnItemClickListener is called, and taps are ignored while it is
     * null.
     */
    private var onItemClickListener: ((Int) -> Unit)? = null

    override fun getItemCount(): Int {
        return rewards.size + 1  // 末尾额外添加一条Item，作为“已经到达底线”
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            20 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_bottom_bar, parent, false)
                return CommonUtils.PagerViewHolder(view as ViewGroup)
            }

            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_user_income, parent, false)
                return RewardHolder(view as ViewGroup)
            }
        }
    }

    class RewardHolder(itemView: ViewGroup) : RecyclerView.ViewHolder(itemView) {
        val tipTextView: TextView = itemView.findViewById(R.id.adapter_wallet_income_tip)
        val dateTextView: TextView = itemView.findViewById(R.id.adapter_wallet_income_time)
        val amountTextView: TextView = itemView.findViewById(R.id.adapter_wallet_income_num)
    }

    /**
     * Turns an eight-character date string into dashed form, so "12345678" becomes "1234-56-78".
     * Any other length yields an empty string.
     */
    private fun formatDate(date: String): String {
        if (date.length != 8) return ""
        return "${date.substring(0, 4)}-${date.substring(4, 6)}-${date.substring(6, 8)}"
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            20 -> {
                (holder as CommonUtils.PagerViewHolder).textView.text =
                    if (rewards.size == 0) "- 这里空空如也 -"
                    else "- 已经到达底线 -"
            }

            21 -> {
                val item = rewards[position]
                val itemHolder = holder as RewardHolder

                // The date is force-unwrapped, so every record bound here must carry one.
                itemHolder.dateTextView.text = formatDate(item.date!!)

                // Only the first non-empty reward field is shown, checked in the order creation,
                // invitation, like, tip, vote. A record holding both an invitation and a like
                // amount shows only the invitation. When all five are empty, both texts are
                // cleared.
                if (!item.reward_creation.isNullOrEmpty()) {
                    itemHolder.tipTextView.text = "发文收益"
                    itemHolder.amountTextView.text = item.reward_creation
                } else if (!item.reward_invitation.isNullOrEmpty()) {
                    itemHolder.tipTextView.text = "邀请收益"
                    itemHolder.amountTextView.text = item.reward_invitation
                } else if (!item.reward_like.isNullOrEmpty()) {
                    itemHolder.tipTextView.text = "获赞收益"
                    itemHolder.amountTextView.text = item.reward_like
                } else if (!item.reward_tip.isNullOrEmpty()) {
                    itemHolder.tipTextView.text = "打赏收益"
                    itemHolder.amountTextView.text = item.reward_tip
                } else if (!item.reward_vote.isNullOrEmpty()) {
                    itemHolder.tipTextView.text = "投票收益"
                    itemHolder.amountTextView.text = item.reward_vote
                } else {
                    itemHolder.tipTextView.text = ""
                    itemHolder.amountTextView.text = ""
                }

                // Positive amounts get a "+" prefix and the accent colour. Zero or negative
                // amounts keep their text in the contrast colour. An empty amount skips styling
                // entirely.
                if (itemHolder.amountTextView.text.isNotEmpty()) {
                    if (itemHolder.amountTextView.text.toString()
                            .toFloat() > 0
                    ) {
                        itemHolder.amountTextView.setTextColor(
                            ContextCompat.getColor(
                                holder.itemView.context, R.color.colorC69c6d
                            )
                        )
                        itemHolder.amountTextView.text = "+${itemHolder.amountTextView.text}"
                    } else {
                        itemHolder.amountTextView.setTextColor(
                            ContextCompat.getColor(
                                holder.itemView.context, R.color.primarilyContrastColor
                            )
                        )
                    }
                }

                // The position is captured at bind time and passed unchanged to the listener.
                holder.itemView.setOnClickListener {
                    onItemClickListener?.let { click ->
                        click(position)
                    }
                }

            }
        }
    }

    fun setData(list: ArrayList<WalletReward>) {
        rewards = list
        notifyDataSetChanged()
    }

    /**
     * Passing null removes the current listener.
     */
    fun setOnItemClickListener(listener: ((Int) -> Unit)?) {
        onItemClickListener = listener
    }

    override fun getItemViewType(position: Int): Int {
        // With 4 records, position 4 is the footer and positions 0 to 3 are record rows.
        return if (position == rewards.size) 20
        else 21
    }
}
