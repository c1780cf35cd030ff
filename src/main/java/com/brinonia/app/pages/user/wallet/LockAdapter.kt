/*
 * Shows a wallet's lock records in a RecyclerView with one extra footer row after them. Position
 * decides the row kind: each position below the record count is a lock row (type 21), and the
 * position equal to the count is the footer (type 20). Both onCreateViewHolder and
 * onBindViewHolder switch on that type. The list can be replaced through setData or extended
 * through appendLocks.
 */
package com.brinonia.app.pages.user.wallet

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.WalletLock
import com.brinonia.app.util.CommonUtils

class LockAdapter(_data: ArrayList<WalletLock>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This holds the list passed in by reference, so appendLocks adds into the caller's list as
     * well.
     */
    private var locks: ArrayList<WalletLock> = _data

    /**
     * This is the id of the last record in list order, or 0 when no records are held.
     */
    val latestId: Long
        get() {
            return if (locks.isEmpty()) {
                0
            } else {
                locks.last().id
            }
        }


    override fun getItemCount(): Int {
        return locks.size + 1  // 末尾额外添加一条Item，作为“已经到达底线”
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            // Type 20 inflates the footer; every other type inflates a lock row.
            20 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_bottom_bar, parent, false)
                return CommonUtils.PagerViewHolder(view as ViewGroup)
            }

            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_user_lock, parent, false)
                return LockHolder(view as ViewGroup)
            }
        }
    }

    class LockHolder(itemView: ViewGroup) : RecyclerView.ViewHolder(itemView) {
        val typeTextView: TextView = itemView.findViewById(R.id.adapter_wallet_lock_type)
        val timeTextView: TextView = itemView.findViewById(R.id.adapter_wallet_lock_time)
        val lockNumTextView: TextView = itemView.findViewById(R.id.adapter_wallet_lock_num)
    }

    /**
     * Insertion starts at the old size, which is where the footer sat. For example, 10 held plus 5
     * new notifies positions 10 to 14. The footer, now at 15, is then rebound so its text can
     * switch from the empty notice to the end notice.
     */
    fun appendLocks(newLocks: ArrayList<WalletLock>) {
        val startPosition = locks.size
        locks.addAll(newLocks)
        notifyItemRangeInserted(startPosition, newLocks.size)
        notifyItemChanged(locks.size)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // The footer text depends only on whether any record is held.
            20 -> {
                (holder as CommonUtils.PagerViewHolder).textView.text =
                    if (locks.size == 0) "- 这里空空如也 -"
                    else "- 已经到达底线 -"
            }

            21 -> {
                val item = locks[position]
                val itemHolder = holder as LockHolder

                itemHolder.timeTextView.text = CommonUtils.formatRelativeTime(item.created_at)
                itemHolder.lockNumTextView.text = item.amount
                // Types 0 to 3 each set their own label; other values set no label text here.
                when (item.type) {
                    0 -> {
                        itemHolder.typeTextView.text = "单次转入"
                    }

                    1 -> {
                        itemHolder.typeTextView.text = "收益转入"
                    }

                    2 -> {
                        itemHolder.typeTextView.text = "回仓转入"
                    }

                    3 -> {
                        itemHolder.typeTextView.text = "解锁转出"
                    }
                }

                // The sign of the amount picks the styling. "12.5" becomes "+12.5" in the accent
                // colour, while "0" or "-3" keeps its text in the contrast colour.
                if (itemHolder.lockNumTextView.text.isNotEmpty()) {
                    if (itemHolder.lockNumTextView.text.toString()
                            .toFloat() > 0
                    ) {
                        itemHolder.lockNumTextView.setTextColor(
                            ContextCompat.getColor(
                                holder.itemView.context, R.color.colorC69c6d
                            )
                        )
                        itemHolder.lockNumTextView.text = "+${itemHolder.lockNumTextView.text}"
                    } else {
                        itemHolder.lockNumTextView.setTextColor(
                            ContextCompat.getColor(
                                holder.itemView.context, R.color.primarilyContrastColor
                            )
                        )
                    }
                }

            }

        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 records, positions 0 to 2 give 21 and position 3 gives the footer type 20.
        return if (position == locks.size) 20
        else 21
    }

    /**
     * This replaces the held list and redraws every row, including the footer.
     */
    fun setData(list: ArrayList<WalletLock>) {
        locks = list
        notifyDataSetChanged()
    }
}
