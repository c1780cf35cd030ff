/*
 * Feeds a paged list of WalletUnlock records plus one footer row to a RecyclerView. The footer
 * always sits at position items.size and shows an empty-state or end-of-list message. setItems
 * replaces the list, appendItems grows it in place, and cancelUnlock changes one record's status
 * locally. Item rows draw a 13-segment weekly progress bar while status is 0, and a status button
 * whose style and click handler depend on status. getItemId and getLastItemId expose record ids so
 * the owning screen can build requests and page cursors.
 */
package com.brinonia.app.pages.user.wallet

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.WalletUnlock
import com.brinonia.app.util.CommonUtils

class UnlockAdapter(data: ArrayList<WalletUnlock>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items = data
    private var onCancelListener: ((position: Int) -> Unit)? = null

    /**
     * Returns the record's own id rather than the position, and the fragment uses it to build the
     * delete URL. It reads items[position], so it applies to item rows, not the footer.
     */
    override fun getItemId(position: Int): Long {
        return items[position].id
    }

    override fun getItemCount(): Int {
        // The extra 1 is the footer. With an empty list the count is 1, so only the footer shows.
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // View type 20 marks the footer and 21 an item row. With 3 items, positions 0..2 give 21
        // and position 3 gives 20.
        return if (position == items.size) 20 else 21
    }

    fun setOnCancelListener(listener: ((position: Int) -> Unit)?) {
        this.onCancelListener = listener
    }

    fun setItems(list: ArrayList<WalletUnlock>) {
        items = list
        notifyDataSetChanged()
    }

    /**
     * Adds to the current list in place and notifies the new range, then the footer so its text is
     * rebound. For example, with 10 items, appending 5 inserts positions 10..14 and the footer
     * moves from 10 to 15.
     */
    fun appendItems(list: ArrayList<WalletUnlock>) {
        var oldLength = items.size
        items.addAll(list)
        notifyItemRangeInserted(oldLength, list.size)
        notifyItemChanged(items.size)
    }

    fun cancelUnlock(position: Int) {
        // Status 1 is the value that onBindViewHolder draws as cancelled, so the row updates
        // without a reload.
        items[position].status = 1
        notifyItemChanged(position)
    }

    fun getLastItemId(): Long {
        // Returns 0L when the list is empty, which is the same cursor value the fragment sends for
        // a fresh load.
        return if (items.isEmpty()) 0L else items.last().id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 20) {
            CommonUtils.PagerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.fragment_pager, parent, false) as ViewGroup)
        } else {
            UnlockViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.fragment_unlock_item, parent, false) as ViewGroup)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val context = holder.itemView.context
        // The footer shows the empty-state text when there are no items and the end-of-list text
        // otherwise.
        if (holder.itemViewType == 20) {
            (holder as CommonUtils.PagerViewHolder).textView.setText(if (items.size == 0) "- 这里空空如也 -" else "- 已经到达底线 -")
        } else if (holder.itemViewType == 21) {
            val item = items[position]
            holder as UnlockViewHolder
            holder.totalText.setText("预计解锁 " + item.total_amount)
            holder.lockAmountText.setText(item.lock_amount)
            holder.unlockAmountText.setText(item.unlock_amount)
            // Rows are recycled, so the segments added by an earlier bind are removed before new
            // ones are added.
            holder.imageBox.removeAllViews()
            if (item.status == 0) {
                // 进度条
                for (i in 0 until 13) {
                    val image = ImageView(holder.itemView.context)
                    val params = LinearLayout.LayoutParams(CommonUtils.dipToPixels(context, 4.0f), CommonUtils.dipToPixels(context, 10.0f))
                    // The gaps group the 13 segments as 5, 5 and 3. Indices 4 and 9 get an 8dp
                    // gap, index 12 gets none, and the rest get 2dp.
                    if ((i + 1) % 5 == 0) {
                        params.marginEnd = CommonUtils.dipToPixels(context, 8.0f)
                    } else if (i != 12) {
                        params.marginEnd = CommonUtils.dipToPixels(context, 2.0f)
                    } else {
                        params.marginEnd = CommonUtils.dipToPixels(context, 0.0f)
                    }
                    image.layoutParams = params
                    // 颜色
                    if (i < 13 - item.week) {
                        image.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    } else {
                        image.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryLighter))
                    }
                    holder.imageBox.addView(image)
                }
                holder.timeText.setText("剩${item.week}周")
            } else {
                // Non-active records show a relative time built from item.date instead of the
                // remaining weeks.
                holder.timeText.setText(CommonUtils.formatRelativeTime(item.date))
            }

            // 清除复用视图上残留的点击事件
            holder.statusText.setOnClickListener(null)
            when (item.status) {
                0 -> {
                    holder.statusText.setText("停止解锁")
                    holder.statusText.background = ContextCompat.getDrawable(context, R.drawable.shape_button_grey_out)
                    holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.colorGrey))
                    holder.statusText.alpha = 1.0f
                    // Only an active record gets a handler, and it passes the bound position to
                    // the cancel listener.
                    holder.statusText.setOnClickListener { onCancelListener?.invoke(position) }
                }
                1 -> {
                    holder.statusText.setText("已取消")
                    holder.statusText.background = ContextCompat.getDrawable(context, R.drawable.shape_button_grey_out)
                    holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.colorGrey))
                    holder.statusText.alpha = 0.35f
                }
                2 -> {
                    holder.statusText.setText("已完成")
                    holder.statusText.background = ContextCompat.getDrawable(context, R.drawable.shape_button_success_out)
                    holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.colorSuccess))
                    holder.statusText.alpha = 1.0f
                }
            }
        }
    }


    class UnlockViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        private val rootView = view

        val timeText: TextView
        val imageBox: LinearLayout
        val totalText: TextView
        val lockAmountText: TextView
        val unlockAmountText: TextView
        val statusText: TextView

        init {
            timeText = view.findViewById(R.id.adapter_wallet_unlock_time)
            imageBox = view.findViewById(R.id.adapter_wallet_unlock_time_img_box)
            totalText = view.findViewById(R.id.adapter_wallet_unlock_total)
            lockAmountText = view.findViewById(R.id.adapter_wallet_unlocked_num)
            unlockAmountText = view.findViewById(R.id.adapter_wallet_unlocking_num)
            statusText = view.findViewById(R.id.adapter_wallet_unlock_type)
        }
    }
}
