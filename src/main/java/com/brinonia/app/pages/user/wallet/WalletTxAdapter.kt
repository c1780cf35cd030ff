/*
 * Shows a list of wallet transactions followed by exactly one footer row. getItemCount adds one to
 * the list size, and getItemViewType gives the footer type to the position equal to that size, so
 * the footer is always last, even for an empty list. onBindViewHolder fills a transaction row with
 * its time, its signed amount, and a label and badge chosen by type and, for type 0, by status.
 * setItems swaps in a new list. Taps are forwarded only for type 0 rows, through the callback
 * registered with setOnItemClickListener.
 */
package com.brinonia.app.pages.user.wallet

import android.annotation.SuppressLint
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.SpannableSetItem
import com.brinonia.app.models.WalletTx
import com.brinonia.app.util.CommonUtils

// View types: 20 is the footer pager row, 21 a transaction row
class WalletTxAdapter(
    private var items: ArrayList<WalletTx>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Receives the id of a tapped type 0 row. While it is null, taps do nothing.
     */
    private var onItemClick: ((Long) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 20 gets the shared pager footer layout. Any other type, including 21, gets a
        // transaction row.
        if (viewType == 20) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_common_pager, parent, false) as ViewGroup
            return CommonUtils.PagerViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_wallet_txs_item, parent, false) as ViewGroup
            return WalletTxViewHolder(view)
        }
    }

    /**
     * The extra one is the footer, so an empty list still has a count of 1.
     */
    override fun getItemCount(): Int = items.size + 1

    fun setItems(newItems: ArrayList<WalletTx>) {
        // Keeps the reference passed in. notifyDataSetChanged then rebinds every row, including
        // the footer, whose text depends on the list size.
        items = newItems
        notifyDataSetChanged()  // 刷新数据
    }

    /**
     * The suppression covers the context.getString calls below, which are given colour resource
     * ids.
     */
    @SuppressLint("ResourceType")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val context = holder.itemView.context

        if (holder.itemViewType == 20) {
            val viewHolder = holder as CommonUtils.PagerViewHolder
            // The footer shows one message when the list is empty and a different one when rows
            // are present.
            viewHolder.textView.text = if (items.size==0) {
                "- 这里空空如也 -"
            } else {
                "- 已经到达底线 -"
            }
        } else if (holder.itemViewType == 21) {
            // The footer sits after the items, so a type 21 position is always below items.size
            // and indexes the list directly.
            val item = items[position]
            val viewHolder = holder as WalletTxViewHolder

            viewHolder.timeView.text = CommonUtils.formatDateTime(item.created_at)
            // The formatted text is parsed back to decide the sign. A positive value such as "3.5"
            // turns green and becomes "+3.5", while zero or a negative value stays colorFont28
            // with no prefix.
            viewHolder.numView.text = CommonUtils.formatDecimal(item.amount.toDouble())
            if (viewHolder.numView.text.isNotEmpty()) {
                if (viewHolder.numView.text.toString().toFloat() > 0) {
                    viewHolder.numView.setTextColor(ContextCompat.getColor(context, R.color.green_dark))
                    viewHolder.numView.text = "+"+viewHolder.numView.text
                } else {
                    viewHolder.numView.setTextColor(ContextCompat.getColor(context, R.color.colorFont28))
                }
            }
            // Holders are recycled, so the badge and arrow are hidden on every bind. Only type 0
            // shows them again.
            viewHolder.arrowView.visibility = View.GONE
            viewHolder.statusView.visibility = View.GONE
            when (item.type) {
                0 -> {
                    viewHolder.tipView.text = "单次提现"

                    viewHolder.statusView.visibility = View.VISIBLE
                    // A status outside 0 to 4 leaves the badge visible with empty text.
                    viewHolder.statusView.text = when (item.status) {
                        0 -> "审核中"
                        1 -> "已撤销"
                        2 -> "受理中"
                        3 -> "提现失败"
                        4 -> "提现成功"
                        else -> ""
                    }
                    // Statuses 0 and 2 share one badge style, and 1 and 3 share another. All four
                    // turn the amount white, overriding the sign colour set above. Status 4 keeps
                    // the sign colour.
                    when (item.status) {
                        0 -> {
                            viewHolder.statusView.background = ContextCompat.getDrawable(context, R.drawable.bg_common_c2e)
                            viewHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.green))
                            viewHolder.numView.setTextColor(ContextCompat.getColor(context, R.color.white))
                        }
                        1 -> {
                            viewHolder.statusView.background = ContextCompat.getDrawable(context, R.drawable.bg_common_dcb)
                            viewHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                            viewHolder.numView.setTextColor(ContextCompat.getColor(context, R.color.white))
                        }
                        2 -> {
                            viewHolder.statusView.background = ContextCompat.getDrawable(context, R.drawable.bg_common_c2e)
                            viewHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.green))
                            viewHolder.numView.setTextColor(ContextCompat.getColor(context, R.color.white))
                        }
                        3 -> {
                            viewHolder.statusView.background = ContextCompat.getDrawable(context, R.drawable.bg_common_dcb)
                            viewHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                            viewHolder.numView.setTextColor(ContextCompat.getColor(context, R.color.white))
                        }
                        4 -> {
                            viewHolder.statusView.background = ContextCompat.getDrawable(context, R.drawable.bg_common_898)
                            viewHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.light_gray2))
                        }
                    }
                    viewHolder.arrowView.visibility = View.VISIBLE
                }
                1 -> {
                    // The label text is fixed. from_nickname is passed as the span item, with
                    // colorFont28 as its colour string and bold on.
                    viewHolder.tipView.text = CommonUtils.highlightText("充值", arrayListOf(
                        SpannableSetItem(item.from_nickname, "", context.getString(R.color.colorFont28), isBold = true)
                    ))
                }
                2 -> {
                    // A non-empty to_nickname names the recipient, otherwise the label names the
                    // sender. For example, to_nickname "A" gives "转账给-A", while an empty
                    // to_nickname with from_nickname "B" gives "B-转账给我". The chosen nickname is
                    // the one set in bold.
                    val labelStr = if (item.to_nickname!="") {
                        "转账给-"+item.to_nickname
                    } else {
                        item.from_nickname+"-转账给我"
                    }
                    viewHolder.tipView.text = CommonUtils.highlightText(labelStr, arrayListOf(
                        SpannableSetItem(if (item.to_nickname!="") item.to_nickname else item.from_nickname, "", context.getString(R.color.colorFont28), isBold = true)
                    ))
                }
                3 -> viewHolder.tipView.text = "收益"
                4 -> viewHolder.tipView.text = "消费"
            }

            // A new listener is set on every bind, replacing the one left by an earlier item on a
            // recycled holder. It forwards the id only when the type is 0.
            holder.itemView.setOnClickListener {
                if (item.type == 0) {
                    onItemClick?.invoke(item.id)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 items, positions 0 to 2 are type 21 and position 3 is the footer, type 20.
        return if (position == items.size) 20 else 21
    }

    /**
     * Each child view is looked up once, when the holder is built, and reused on every later bind.
     */
    class WalletTxViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val tipView: TextView = itemView.findViewById(R.id.wallet_tx_detail_item_tip)
        val statusView: TextView = itemView.findViewById(R.id.wallet_tx_detail_item_status)
        val timeView: TextView = itemView.findViewById(R.id.wallet_tx_detail_item_time)
        val numView: TextView = itemView.findViewById(R.id.wallet_tx_detail_item_num)
        val arrowView: ImageView = itemView.findViewById(R.id.wallet_tx_detail_item_arrow)
    }

    /**
     * The callback is read when a tap happens, so setting it later also applies to rows that are
     * already bound. Passing null stops forwarding.
     */
    fun setOnItemClickListener(listener: ((Long) -> Unit)?) {
        onItemClick = listener
    }
}
