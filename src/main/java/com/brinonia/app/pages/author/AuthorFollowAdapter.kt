/*
 * Feeds a RecyclerView with one row per AuthorInfo plus a trailing footer row, so the item count
 * is data size plus one and the position equal to data size is the footer. Content rows show
 * avatar, counts, nickname and intro, and a follow button whose text, colour, icon and background
 * come from the pair of flags following and follow_me. The button is hidden on the row whose
 * user_id matches the "self_id" preference. Row and button taps go out through callbacks the host
 * registers, and the host then changes state through setItemFollowing or updateFollowState.
 * appendAuthors grows the list at the end, and replaceAuthors swaps it.
 */
package com.brinonia.app.pages.author

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.AuthorInfo
import com.brinonia.app.util.ImageUtils
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.PrefsStore

class AuthorFollowAdapter(list: ArrayList<AuthorInfo>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * The two view-type codes only need to differ from each other; getItemViewType returns
         * them and onCreateViewHolder and onBindViewHolder branch on them.
         */
        private const val AUTHOR_FOOTER = 20
        private const val AUTHOR_CONTENT = 21
    }

    /**
     * Stays 0 until the "self_id" preference yields something other than -1, and keeps its last
     * value after that.
     */
    private var selfId: Long = 0

    /**
     * Receives the row's user_id, taken through getItemId.
     */
    private var onUserClickListener: ((authorId: Long?) -> Unit)? = null

    /**
     * 0 for an empty list, otherwise the followed_at of the last row, which after appendAuthors is
     * the last row appended.
     */
    val lastFollowedAt: Long
        get() = if (data.isEmpty()) {
            0
        } else {
            data[data.size - 1].followed_at
        }

    /**
     * Receives the row's current adapter position and its following flag as they are at the moment
     * of the click.
     */
    private var onFollowClickListener: ((position: Int, isFollowing: Boolean) -> Unit)? = null
    /**
     * Starts as the very list passed to the constructor, so appendAuthors also grows the caller's
     * list until replaceAuthors swaps in another one.
     */
    private var data = list

    override fun getItemCount(): Int {
        // The extra item is the footer, so even an empty list shows one row.
        return data.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder

        // Footer rows use item_pager_footer in a CommonUtils.PagerViewHolder; every other type
        // gets the author layout.
        if (viewType == AUTHOR_FOOTER) {
            val root = LayoutInflater.from(parent.context).inflate(R.layout.item_pager_footer, parent, false) as ViewGroup
            holder = CommonUtils.PagerViewHolder(root)
        } else {
            val root = LayoutInflater.from(parent.context).inflate(R.layout.item_author_follow, parent, false) as ViewGroup
            holder = AuthorFollowViewHolder(root)
        }


        return holder
    }

    /**
     * Looks up each child view once per inflated row, so rebinding only sets values.
     */
    class AuthorFollowViewHolder(view: ViewGroup): RecyclerView.ViewHolder(view) {
        val avatarImage: ImageView = view.findViewById(R.id.adapter_author_follow_avatar)
        val nicknameText: TextView = view.findViewById(R.id.adapter_author_follow_nickname)
        val introText: TextView = view.findViewById(R.id.adapter_author_follow_intro)
        val followButton: View = view.findViewById(R.id.adapter_author_follow_isFollow)
        val followButtonText: TextView = view.findViewById(R.id.adapter_author_follow_isFollow_text)

        val articleCountText: TextView = view.findViewById(R.id.adapter_author_follow_article_num)
        val followerCountText: TextView = view.findViewById(R.id.adapter_author_follow_follower_num)
    }

    fun setOnUserClickListener(block: (authorId: Long?) -> Unit) {
        onUserClickListener = block
    }

    /**
     * Position must be a data index below data.size; only the flag changes here, with the follower
     * count left as it is, unlike updateFollowState.
     */
    fun setItemFollowing(position: Int, following: Boolean) {
        val author = data[position]
        author.following = following
        notifyItemChanged(position)
    }

    /**
     * Finds the author by user_id, sets its following flag, moves its follower count up or down by
     * one and redraws every row; it does nothing when no row has that id.
     */
    fun updateFollowState(userId: Long, following: Boolean) {

        // A user id of 0 is ignored.
        if (userId == 0L) {
            return
        }

        // 检查是否包含这个作者
        if (data.any { it.user_id == userId }) {
            // Only the first row with this user_id is updated, even if the list holds the same
            // author more than once.
            val author = data.filter { it.user_id == userId }[0]
            author.following = following

            if (following) {
                author.followers = CommonUtils.addNumericOffset(author.followers, 1)
            } else {
                author.followers = CommonUtils.addNumericOffset(author.followers, -1)
            }

            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // -1 is treated as no stored id, which leaves selfId as it was.
        if (PrefsStore.getLong2(holder.itemView.context, "self_id") != -1L) {
            selfId = PrefsStore.getLong2(holder.itemView.context, "self_id")
        }

        when (holder.itemViewType) {
            AUTHOR_CONTENT -> {
                val author = data[position]
                val authorView = holder as AuthorFollowViewHolder

                ImageUtils.loadImage(holder.itemView.context, authorView.avatarImage, author.avatar, -1)

                // Four cases: following alone gives a grey label on the light button; following
                // both ways adds the eye icon with black text; follow_me alone gives a follow-back
                // label on the blue button; neither gives the plain follow label on the blue
                // button.
                if (author.following && !author.follow_me) {
                    authorView.followButtonText.text = "已关注"
                    authorView.followButtonText.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorSecondaryText))
                    authorView.followButtonText.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null)
                    authorView.followButton.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.btn_light_round)
                } else if (author.following && author.follow_me) {
                    authorView.followButtonText.text = "互关"
                    authorView.followButtonText.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.black))
                    authorView.followButtonText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_eye_open), null,null, null)
                    authorView.followButton.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.btn_light_round)
                } else if (!author.following && author.follow_me) {
                    authorView.followButtonText.text = "回粉"
                    authorView.followButtonText.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorPrimary))
                    authorView.followButtonText.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null)
                    authorView.followButton.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.btn_blue_round)
                } else {
                    authorView.followButtonText.text = "关注"
                    authorView.followButtonText.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorPrimary))
                    authorView.followButtonText.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null)
                    authorView.followButton.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.btn_blue_round)
                }

                authorView.articleCountText.text = "文章: ${author.articles_count}"
                authorView.followerCountText.text = "粉丝: ${author.followers}"
                authorView.nicknameText.text = author.nickname
                authorView.introText.text = author.self_intro

                // A user cannot follow themselves, so the button is hidden on their own row.
                if (author.user_id != selfId) {
                    authorView.followButton.visibility = View.VISIBLE
                } else {
                    authorView.followButton.visibility = View.GONE
                }

                holder.itemView.setOnClickListener {
                    onUserClickListener?.invoke(getItemId(position))
                }

                authorView.followButton.setOnClickListener {
                    // adapterPosition is read at click time, so the index and flag match the row's
                    // place even after rows have been inserted above it.
                    onFollowClickListener?.invoke(holder.adapterPosition, data[holder.adapterPosition].following)
                }
            }

            AUTHOR_FOOTER -> {
                val footer = holder as CommonUtils.PagerViewHolder
                // The footer shows the empty-list text when there is no data, and the end-of-list
                // text otherwise.
                val authorEmpty = "— 这里空空如也 —"
                val authorEnd = "— 已经到达底线 —"

                val isEmpty = data.isEmpty()

                footer.textView.text = when (isEmpty) {
                    true -> authorEmpty
                    false -> authorEnd
                }
            }
        }
    }

    override fun getItemId(position: Int): Long {
        // Valid only for content positions; the footer position equals data.size and would be out
        // of range.
        return data[position].user_id
    }

    override fun getItemViewType(position: Int): Int {
        // Exactly one position, the one just past the data, is the footer.
        if (position == data.size) {
            return AUTHOR_FOOTER
        }

        return AUTHOR_CONTENT
    }

    fun onFollowClickListener(block: (position: Int, isFollowing: Boolean) -> Unit) {
        onFollowClickListener = block
    }

    fun appendAuthors(list: ArrayList<AuthorInfo>) {
        val oldSize = this.data.size
        this.data.addAll(list)
        // New rows start at the old size, where the footer was, so the footer moves to the end and
        // is rebound there for its text.
        notifyItemRangeInserted(oldSize, list.size)
        notifyItemChanged(this.data.size)
    }

    fun replaceAuthors(newData: ArrayList<AuthorInfo>) {
        // The adapter keeps the new list itself and redraws everything, footer included.
        data = newData
        notifyDataSetChanged()
    }
}
