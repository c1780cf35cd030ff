package com.brinonia.app.pages.news

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.ConversationItem
import com.brinonia.app.pages.author.AuthorActivity
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.ImageUtils

class ConversationAdapter(
    private var conversations: ArrayList<ConversationItem>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var imageEntries: ArrayList<Pair<Long, String>> = arrayListOf()

    class ConversationViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val timeBox: LinearLayout = view.findViewById(R.id.adapter_conversation_time_box)
        val timeText: TextView = view.findViewById(R.id.adapter_conversation_time)
        val otherBox: LinearLayout = view.findViewById(R.id.adapter_conversation_other_box)
        val otherAvatar: ImageView = view.findViewById(R.id.adapter_conversation_other_avatar)
        val otherContent: TextView = view.findViewById(R.id.adapter_conversation_other_content)
        val otherImageBox: LinearLayout = view.findViewById(R.id.adapter_conversation_other_img_box)
        val selfBox: LinearLayout = view.findViewById(R.id.adapter_conversation_self_box)
        val selfAvatar: ImageView = view.findViewById(R.id.adapter_conversation_self_avatar)
        val selfContent: TextView = view.findViewById(R.id.adapter_conversation_self_content)
        val selfImageBox: LinearLayout = view.findViewById(R.id.adapter_conversation_self_img_box)
    }

    override fun getItemCount(): Int {
        return conversations.size
    }

    var itemClickListener: ((view: View) -> Unit)? = null
    var imageClickListener: ((images: ArrayList<String>, index: Int) -> Unit)? = null
    fun getLastItemId(): Long {
        return if (conversations.isEmpty()) 0 else conversations[conversations.size - 1].id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ConversationViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_conversation, parent, false) as ViewGroup
        )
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
                val holder = h as ConversationViewHolder
                val item = conversations[position]
                val context = holder.itemView.context
                if (item.is_show_time) {
                    holder.timeBox.visibility = View.VISIBLE
                    holder.timeText.text = CommonUtils.formatDateTime(item.created_at)
                } else holder.timeBox.visibility = View.GONE
                if (!item.is_self) {
                    holder.otherBox.visibility = View.VISIBLE
                    holder.selfBox.visibility = View.GONE
                    ImageUtils.loadImage(context, holder.otherAvatar, item.user?.avatar, -1)
                    if (item.content_type == 1) {
                        holder.otherContent.visibility = View.GONE
                        holder.otherImageBox.visibility = View.VISIBLE
                        val img = ImageView(context)
                        img.maxWidth = CommonUtils.getScreenWidth() * 2 / 3
                        img.maxHeight = CommonUtils.getScreenHeight() / 2
                        holder.otherImageBox.removeAllViews()
                        ImageUtils.loadImage(
                            context,
                            img,
                            ImageUtils.toStyledUrl(item.content, "Chat_Thumb_size"),
                            arrayListOf(0f, 10f, 10f, 10f)
                        )
                        holder.otherImageBox.addView(img)
                    } else {
                        holder.otherContent.visibility = View.VISIBLE
                        holder.otherImageBox.visibility = View.GONE
                        holder.otherContent.text = item.content
                    }
                } else {
                    holder.otherBox.visibility = View.GONE
                    holder.selfBox.visibility = View.VISIBLE
                    ImageUtils.loadImage(context, holder.selfAvatar, item.user?.avatar, -1)
                    if (item.content_type == 1) {
                        holder.selfContent.visibility = View.GONE
                        holder.selfImageBox.visibility = View.VISIBLE
                        val img = ImageView(context)
                        img.maxWidth = CommonUtils.getScreenWidth() * 2 / 3
                        img.maxHeight = CommonUtils.getScreenHeight() / 2
                        holder.selfImageBox.removeAllViews()
                        ImageUtils.loadImage(
                            context,
                            img,
                            ImageUtils.toStyledUrl(item.content, "Chat_Thumb_size"),
                            arrayListOf(10f, 0f, 10f, 10f)
                        )
                        holder.selfImageBox.addView(img)
                    } else {
                        holder.selfContent.visibility = View.VISIBLE
                        holder.selfImageBox.visibility = View.GONE
                        holder.selfContent.text = item.content
                    }
                }
                holder.otherImageBox.setOnClickListener {
                    val images = ArrayList<String>()
                    images.addAll(imageEntries.map { it.second })
                    imageClickListener?.invoke(
                        images,
                        imageEntries.indexOfFirst { it.first == item.id })
                }
                holder.selfImageBox.setOnClickListener {
                    val images = ArrayList<String>()
                    images.addAll(imageEntries.map { it.second })
                    imageClickListener?.invoke(
                        images,
                        imageEntries.indexOfFirst { it.first == item.id })
                }
                holder.itemView.setOnClickListener { itemClickListener?.invoke(it) }
                holder.otherAvatar.setOnClickListener {
                    context.startActivity(Intent(context, AuthorActivity::class.java).apply {
                        putExtra("userId", item.user?.user_id)
                    })
                }
                holder.selfAvatar.setOnClickListener {
                    context.startActivity(Intent(context, AuthorActivity::class.java).apply {
                        putExtra("userId", item.user?.user_id)
                    })
                }
            }
        }
    }

    fun setMessages(newData: ArrayList<ConversationItem>) {
        conversations = newData
        imageEntries = arrayListOf()
        conversations.forEach {
            if (it.content_type == 1) {
                imageEntries.add(0, Pair(it.id, ImageUtils.toStyledUrl(it.content, "DT_full_size")))
            }
        }
        notifyDataSetChanged()
    }

    fun addMessage(newData: ConversationItem) {
        conversations.add(0, newData)
        if (newData.content_type == 1) {
            imageEntries.add(Pair(newData.id, ImageUtils.toStyledUrl(newData.content, "DT_full_size")))
        }
        notifyDataSetChanged()
    }

    fun addMessages(newData: ArrayList<ConversationItem>) {
        conversations.addAll(newData)
        newData.forEach {
            if (it.content_type == 1) {
                imageEntries.add(0, Pair(it.id, ImageUtils.toStyledUrl(it.content, "DT_full_size")))
            }
        }
        notifyDataSetChanged()
    }

    // 20 marks the footer position, 21 a message
    override fun getItemViewType(position: Int): Int {
        return if (position == conversations.size) 20 else 21
    }
}
