/*
 * Binds a list of comments to a RecyclerView: one row per comment plus a final footer row. Each
 * comment row shows the author, content, time and like state, and builds a nested list of reply
 * TextViews whose highlighted names link to users. Callers register listener lambdas for clicks.
 * They update data through the mutating methods, each of which ends with a notify call so the view
 * rebinds. Like toggles go through a "like" payload, so the partial onBindViewHolder redraws only
 * the counter and icon.
 */
package com.brinonia.app.adapter

import android.annotation.SuppressLint
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.brinonia.app.R
import com.brinonia.app.models.Comment
import com.brinonia.app.models.SpannableSetItem
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.ImageUtils

/**
 * The adapter reports comments.size + 1 items, and the extra last position is always the footer.
 */
class CommentAdapter(_data: ArrayList<Comment>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The constructor's list object itself is kept, so addComments also grows the caller's list
     * until setComments swaps in a different one.
     */
    private var comments = _data
    // Footer row shown after the last comment
    private val TYPE_BOTTOM = 20
    /**
     * Every position below comments.size uses this type, and onCreateViewHolder treats any other
     * type as the footer.
     */
    private val TYPE_ITEM = 21

    /**
     * Receives the author nickname, the parent comment id, and the reply id, or null when the
     * whole comment was clicked.
     */
    private var itemClickListener: ((String, Long, Long?) -> Unit)? = null
    /**
     * Receives the comment position and the reply index, or null when the long press was on the
     * comment itself.
     */
    private var replyLongClickListener: ((Int, Int?) -> Unit)? = null
    /**
     * Receives the position and the like state before the click, so the caller can decide the
     * toggle direction.
     */
    private var likeClickListener: ((Int, Boolean) -> Unit)? = null
    private var userClickListener: ((Long) -> Unit)? = null
    private var moreRepliesClickListener: ((Int) -> Unit)? = null

    /**
     * Appends to the current list and redraws everything, including the footer text.
     */
    fun addComments(list: ArrayList<Comment>) {
        comments.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Replaces the list reference, so later mutations act on the new list.
     */
    fun setComments(list: ArrayList<Comment>) {
        comments = list
        notifyDataSetChanged()
    }

    fun setMoreRepliesClickListener(listener: ((Int) -> Unit)?) {
        this.moreRepliesClickListener = listener
    }

    /**
     * replies_count stays the total, so more remain while it exceeds the shown replies.
     */
    fun addReplies(position: Int, list: ArrayList<Comment>) {
        // Calling notifyItemChanged without a payload triggers the full bind, which rebuilds every
        // reply view for this row.
        comments[position].reply_overview.addAll(list)
        notifyItemChanged(position)
    }

    fun setItemClickListener(listener: ((String, Long, Long?) -> Unit)?) {
        this.itemClickListener = listener
    }

    fun setLikeClickListener(listener: ((Int, Boolean) -> Unit)?) {
        this.likeClickListener = listener
    }

    fun setUserClickListener(listener: ((Long) -> Unit)?) {
        this.userClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only the comment type gets item_comment, and every other view type inflates the pager
        // footer layout.
        return if(viewType != TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_pager_end, parent, false) as ViewGroup
            CommonUtils.PagerViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false) as ViewGroup
            CommentHolder(view)
        }
    }

    /**
     * Example: liked = true with likes "12" asks addNumericOffset for an offset of +1. The "like"
     * payload then redraws only the counter and icon.
     */
    fun updateLike(position: Int, liked: Boolean) {
        comments[position].like = liked
        comments[position].likes = CommonUtils.addNumericOffset(comments[position].likes,
            if(liked) 1L else -1L)
        notifyItemChanged(position, "like")
    }

    fun setReplyLongClickListener(listener: ((Int, Int?) -> Unit)?) {
        this.replyLongClickListener = listener
    }

    /**
     * Both branches shift later indices, so the full notifyDataSetChanged refreshes the positions
     * captured by click lambdas in already-bound rows.
     */
    fun removeCommentOrReply(position: Int, replyPosition: Int?) {
        if(replyPosition == null) {
            comments.removeAt(position)
        } else {
            comments[position].reply_overview.removeAt(replyPosition)
        }
        notifyDataSetChanged()
    }

    /**
     * Returns the comment's own id for a comment position.
     */
    override fun getItemId(position: Int): Long {
        return comments[position].id
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // A "like" payload only refreshes the like counter and icon
        if(payloads.isNotEmpty() && holder.itemViewType == TYPE_ITEM) {
            for(x in payloads) {
                when(x) {
                    "like" -> {
                        CommonUtils.logInfo("CommentAdapter -> update like")
                        val commentHolder = holder as CommentHolder
                        updateLikeView(commentHolder, comments[position].like,
                            comments[position].likes)
                    }
                }
            }
        } else {
            // Empty payloads, or a footer holder, fall through to the base class, which calls the
            // two-argument bind.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With an empty list, position 0 is the footer.
        return if(position == comments.size) TYPE_BOTTOM else TYPE_ITEM
    }

    fun getComment(position: Int): Comment = comments[position]

    @SuppressLint("ResourceType")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType) {
            TYPE_BOTTOM -> {
                val holder = holder as CommonUtils.PagerViewHolder
                // The footer text depends only on whether the list is empty, so it needs a rebind
                // after the list changes size.
                holder.textView.text = if(comments.size == 0) "- 还没有人评论 -" else "- 已经到达底线 -"
            }

            TYPE_ITEM -> {
                val comment = comments[position]
                // The avatar loads with the application context rather than the view's context.
                ImageUtils.loadImage(holder.itemView.context.applicationContext,
                    (holder as CommentHolder).avatar, comment.user.avatar, -1)
                holder.nickname.text = comment.user.nickname
                holder.content.text = comment.content
                holder.time.text = CommonUtils.formatRelativeTime(comment.created_at)
                updateLikeView(holder, comment.like, comment.likes)
                if(comment.reply_overview.size > 0) {
                    holder.replyBox.visibility = View.VISIBLE
                    // Holders are recycled, so old reply views must be cleared or replies from a
                    // previously bound comment would stay.
                    holder.replyList.removeAllViews()
                    for((index, x) in comments[position].reply_overview.withIndex()) {
                        val replyView = LayoutInflater.from(holder.itemView.context)
                            .inflate(R.layout.item_reply, holder.replyList, false) as TextView
                        // The prefix is the author's nickname, followed by the reply marker and
                        // @nickname when reply_to is set. A full-width colon and the content are
                        // appended next.
                        val text = x.user.nickname +
                                if(x.reply_to != null) {
                                    "回复@${x.reply_to?.nickname}"
                                } else ""
                        val text2 = "$text：${x.content}"
                        // Each SpannableSetItem marks a name to highlight, with a color read as a
                        // string from a color resource (hence the ResourceType lint suppression)
                        // and a click action that opens that user.
                        val spannableList = arrayListOf(SpannableSetItem(x.user.nickname, "",
                            holder.itemView.context.getString(R.color.colorFF8520), {
                                userClickListener?.invoke(x.user.user_id)
                            }))
                        if(x.reply_to != null) {
                            spannableList.add(SpannableSetItem("@${x.reply_to!!.nickname}", "",
                                holder.itemView.context.getString(R.color.colorFF8520), {
                                    userClickListener?.invoke(x.reply_to!!.user_id)
                                }))
                        }
                        replyView.text = CommonUtils.highlightText(text2, spannableList)
                        // The span click actions only fire when the TextView uses
                        // LinkMovementMethod.
                        replyView.movementMethod = LinkMovementMethod.getInstance()
                        // A tap outside the highlighted names replies to this reply's author,
                        // under the parent comment's id.
                        replyView.setOnClickListener {
                            itemClickListener?.invoke(x.user.nickname,
                                comment.id, x.id)
                        }
                        replyView.setOnLongClickListener {
                            // Captures the bound position and the reply's index in reply_overview.
                            replyLongClickListener?.invoke(position, index)
                            true
                        }
                        holder.replyList.addView(replyView)
                    }
                    // Three or more shown replies decide the footer link. With more than 3 shown
                    // and fewer than the total, it offers "load more". With exactly 3 shown
                    // and a count above 3, it offers to expand that count. Otherwise it stays
                    // hidden.
                    if(comment.reply_overview.size >= 3) {
                        holder.loadMoreView.visibility = View.VISIBLE
                        // Example: 5 shown and 8 total gives "load more". 3 shown and 10 total
                        // gives the expand text with 10. 3 shown and 3 total hides the link.
                        if(comment.reply_overview.size > 3 && comment.replies_count > comment.reply_overview.size) {
                            holder.loadMoreView.text = "加载更多回复"
                        } else if(comment.reply_overview.size == 3 && comment.replies_count > 3) {
                            holder.loadMoreView.text = "展开${comment.replies_count}条回复"
                        } else {
                            holder.loadMoreView.visibility = View.GONE
                        }
                        // The listener is set even when the link is GONE, and it reports the bound
                        // position.
                        holder.loadMoreView.setOnClickListener {
                            moreRepliesClickListener?.invoke(position)
                        }
                    } else {
                        holder.loadMoreView.visibility = View.GONE
                    }
                } else {
                    holder.replyBox.visibility = View.GONE
                }
                // The listener reads adapterPosition at click time, so the position and like state
                // match the current list rather than the bind-time one.
                holder.likeView.setOnClickListener {
                    likeClickListener?.invoke(holder.adapterPosition,
                        comments[holder.adapterPosition].like)
                }
                holder.avatar.setOnClickListener {
                    userClickListener?.invoke(comments[holder.adapterPosition].user.user_id)
                }
                holder.nickname.setOnClickListener {
                    userClickListener?.invoke(comments[holder.adapterPosition].user.user_id)
                }
                // Captures the bound comment, so a tap replies to its author with no reply id.
                holder.itemView.setOnClickListener {
                    itemClickListener?.invoke(comment.user.nickname, comment.id, null)
                }
                holder.itemView.setOnLongClickListener {
                    replyLongClickListener?.invoke(position, null)
                    true
                }
            }
        }
    }

    /**
     * Shared by the full bind and the "like" payload path. The liked state picks both the text
     * color and the icon.
     */
    private fun updateLikeView(holder: CommentHolder, liked: Boolean, likes: String) {
        holder.likeView.text = likes
        if(liked) {
            holder.likeView.setTextColor(ResourcesCompat.getColor(
                holder.itemView.resources, R.color.colorPrimary, null
            ))
            // In the relative drawable setter the third argument is the end side, so the like icon
            // sits after the count.
            holder.likeView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,null,
                ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_like_red),
                null
            )
        } else {
            holder.likeView.setTextColor(ResourcesCompat.getColor(
                holder.itemView.resources, R.color.text_light, null
            ))
            holder.likeView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,null,
                ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_like),
                null
            )
        }
    }

    /**
     * The +1 is the footer row from getItemViewType.
     */
    override fun getItemCount(): Int = comments.size + 1

    /**
     * Looks up each child view once when the holder is created, so binds reuse the references.
     */
    class CommentHolder(view: ViewGroup): RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById(R.id.adapter_comment_avatar)
        val nickname: TextView = view.findViewById(R.id.adapter_comment_name)
        val content: TextView = view.findViewById(R.id.adapter_comment_content)
        val time: TextView = view.findViewById(R.id.adapter_comment_time)
        val likeView: TextView = view.findViewById(R.id.adapter_comment_like)
        val share: TextView = view.findViewById(R.id.adapter_comment_share)
        val replyBox: LinearLayout = view.findViewById(R.id.adapter_comment_reply_box)
        val replyList: LinearLayout = view.findViewById(R.id.adapter_comment_reply)
        val loadMoreView: TextView = view.findViewById(R.id.adapter_comment_reply_load_more)
    }
}
