package com.brinonia.app.pages.news

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.ConversationItem
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.ImageUtils

class ConversationListAdapter(private var conversations: ArrayList<ConversationItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun setData(newData: ArrayList<ConversationItem>) {
        conversations = newData
        notifyDataSetChanged()
    }

    class ConversationListViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById(R.id.adapter_news_conversation_avatar)
        val nickname: TextView = view.findViewById(R.id.adapter_news_conversation_nickname)
        val content: TextView = view.findViewById(R.id.adapter_news_conversation_content)
        val time: TextView = view.findViewById(R.id.adapter_news_conversation_time)
        val count: TextView = view.findViewById(R.id.adapter_news_conversation_count)
    }

    override fun getItemCount(): Int {
        return conversations.size + 1
    }

    var itemClickListener: ((ConversationItem) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            20 -> CommonUtils.PagerViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_pager_footer, parent, false) as ViewGroup
            )
            else -> {
                ConversationListViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.conversation_item, parent, false) as ViewGroup
                )
            }
        }
    }

    @SuppressLint("ResourceType", "SetTextI18n")
    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        when (h.itemViewType) {
            20 -> {
                val holder = h as CommonUtils.PagerViewHolder
                holder.textView.text =
                    if (conversations.isEmpty()) "— 这里空空如也 —" else "— 已经到达底线 —"
            }
            21 -> {
                val holder = h as ConversationListViewHolder
                val item = conversations[position]
                val context = holder.itemView.context
                ImageUtils.loadImage(context, holder.avatar, item.user?.avatar, -1)
                holder.nickname.text = item.user?.nickname
                if (item.content_type == 0) {
                    holder.content.text = item.content
                } else {
                    holder.content.text = "[图片]"
                }
                holder.time.text = CommonUtils.formatRelativeTime(item.content_created_at)
                if (item.unread_count <= 0) {
                    holder.count.visibility = View.GONE
                } else {
                    holder.count.visibility = View.VISIBLE
                    if (item.unread_count > 99) {
                        holder.count.text = "99+"
                    } else {
                        holder.count.text = item.unread_count.toString() + " "
                    }
                }
                holder.itemView.setOnClickListener { itemClickListener?.invoke(conversations[position]) }
            }
        }
    }

    // 20 marks the footer position, 21 a conversation
    override fun getItemViewType(position: Int): Int {
        return if (position == conversations.size) 20 else 21
    }
}
