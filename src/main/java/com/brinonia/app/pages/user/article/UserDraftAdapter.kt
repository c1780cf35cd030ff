/*
 * Shows the UserDraftItem rows followed by one extra footer row. Each row's type comes from its
 * position: the position equal to items.size is the footer (type 20, layout_pager_bottom), and
 * every other position is a draft (type 21, item_user_draft). Click and long click report the
 * holder's current position to the optional callbacks, and the owner maps it back to a draft with
 * getItemId.
 */
package com.brinonia.app.pages.user.article

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.UserDraftItem
import com.brinonia.app.util.CommonUtils

class UserDraftAdapter(_data: ArrayList<UserDraftItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  var onItemClickListener: ((position: Int) -> Unit)? = null
  var onItemLongClickListener: ((position: Int) -> Unit)? = null
  /**
   * Holds the passed list itself; setData swaps it out and removeItem mutates it in place.
   */
  private var items: ArrayList<UserDraftItem> = _data

  class DraftViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.adapter_draft_title)
    val contentView: TextView = view.findViewById(R.id.adapter_draft_content)
    val timeView: TextView = view.findViewById(R.id.adapter_draft_time)
  }

  /**
   * Example: with one draft, removeItem(0) leaves items empty and the footer moves to position 0.
   * notifyItemChanged(0) rebinds it so its text switches to the empty-list message.
   */
  fun removeItem(position: Int) {
    items.removeAt(position)
    notifyItemRemoved(position)
    if (items.isEmpty()) notifyItemChanged(0)
  }

  override fun getItemCount(): Int {
    // The +1 is the footer, so the count is never 0; with no drafts the footer is the only row.
    return items.size + 1
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return if (viewType == 21) {
      val v = LayoutInflater.from(parent.context)
        .inflate(R.layout.item_user_draft, parent, false) as ViewGroup
      DraftViewHolder(v)
    } else {
      val v = LayoutInflater.from(parent.context)
        .inflate(R.layout.layout_pager_bottom, parent, false) as ViewGroup
      CommonUtils.PagerViewHolder(v)
    }
  }

  override fun getItemId(position: Int): Long {
    // Indexes items directly, so it is valid only for draft positions below items.size.
    return items[position].id
  }

  fun setData(newData: ArrayList<UserDraftItem>) {
    items = newData
    // Rebinds every row, including the footer, whose text depends on whether the list is empty.
    notifyDataSetChanged()
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when (holder.itemViewType) {
      20 -> {
        holder as CommonUtils.PagerViewHolder
        holder.textView.text = if (items.size == 0) "- 这里空空如也 -" else "- 已经到达底线 -"
      }
      21 -> {
        holder as DraftViewHolder
        // An empty title or body falls back to a placeholder text instead of a blank line.
        holder.titleView.text = if (items[position].title.isNotEmpty()) items[position].title else "请输入标题"
        holder.contentView.text = if (items[position].content.isNotEmpty()) items[position].content else "请输入正文"
        holder.timeView.text = CommonUtils.formatRelativeTime(items[position].last_modified_at)
        holder.itemView.setOnClickListener {
          // Reads adapterPosition at click time, so rows shifted by removeItem report their
          // current index, not the one they were bound at.
          onItemClickListener?.invoke(holder.adapterPosition)
        }
        holder.itemView.setOnLongClickListener {
          onItemLongClickListener?.invoke(holder.adapterPosition)
          // Returning true consumes the long press, so no click fires after it.
          return@setOnLongClickListener true
        }
      }
    }
  }

  override fun getItemViewType(position: Int): Int {
    return if (position == items.size) 20 else 21
  }
}
