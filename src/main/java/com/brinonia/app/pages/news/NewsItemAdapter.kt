/*
 * Renders a feed of NewsItem rows in a RecyclerView, followed by one trailing footer row.
 * getItemViewType gives the footer type 20 and every other position type 21, and
 * onCreateViewHolder picks the layout and holder class from that type. For regular rows,
 * onBindViewHolder first resets fields that recycled holders may carry over. It then branches on
 * the adapter-wide feedType and on each item's target_type to choose a label, show either the
 * origin text or the article block, and attach click listeners that open ZanmsgActivity,
 * HomeBrowseDetailActivity or AuthorActivity. bindArticle and bindComment adjust images and
 * ConstraintLayout params, while setItems, appendItems and getLastId manage the backing list.
 */
package com.brinonia.app.pages.news

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.NewsItem
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.pages.author.AuthorActivity
import com.brinonia.app.pages.home.HomeBrowseDetailActivity
import com.brinonia.app.pages.zanmsg.ZanmsgActivity
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.ImageUtils
import java.util.ArrayList

/**
 * feedType is fixed for the adapter's lifetime and only 0, 1 and 2 are handled in
 * onBindViewHolder. With any other value a row gets no type label and no row-wide click listener.
 * items is replaced by setItems and mutated in place by appendItems.
 */
class NewsItemAdapter(private var items: ArrayList<NewsItem>, private val feedType: Int)
    :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Resolves every child view once, when the holder is created, so each bind reuses these
     * references instead of searching the view tree again.
     */
    class ViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val userAvatar: ImageView = view.findViewById(R.id.news_item_user_avatar)
        val userNickname: TextView = view.findViewById(R.id.news_item_user_nickname)
        val typeTip: TextView = view.findViewById(R.id.news_item_type_tip)
        val time: TextView = view.findViewById(R.id.news_item_time)
        val content: TextView = view.findViewById(R.id.news_item_content)
        val origin: TextView = view.findViewById(R.id.news_item_origin)
        val zanmsgImage: ImageView = view.findViewById(R.id.news_item_zanmsg_image)
        val articleGroup: Group = view.findViewById(R.id.news_item_article_group)
        val articleBg: View = view.findViewById(R.id.news_item_article_bg)
        val articleCover: ImageView = view.findViewById(R.id.news_item_article_cover)
        val articleTitle: TextView = view.findViewById(R.id.news_item_article_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
            : RecyclerView.ViewHolder =
        when {
            // getItemViewType only ever returns 20 or 21, so every non-footer position inflates
            // the regular news row here.
            viewType != 20 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.view_news_item,
                        parent,
                        false
                    ) as ViewGroup
                ViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.view_pager_bottom,
                        parent,
                        false
                    ) as ViewGroup
                // The footer uses the shared pager layout, and its text is set in the type-20
                // branch of onBindViewHolder.
                CommonUtils.PagerViewHolder(view)
            }
        }

    @SuppressLint("ResourceType", "SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast on the next line relies on onCreateViewHolder having built a ViewHolder for
        // every type other than 20.
        if (holder.itemViewType == 21) {
            holder as ViewHolder
            holder.time.text = CommonUtils.formatRelativeTime(items[position].created_at)
            // The item's user may be null, in which case a null avatar URL is passed on to
            // ImageUtils.loadImage.
            ImageUtils.loadImage(holder.itemView.context, holder.userAvatar, items[position].user?.avatar, -1)
            holder.userNickname.text = items[position].user?.nickname
            // Removes runs of line breaks without inserting a separator, so "a\n\nb" is shown as
            // "ab".
            holder.content.text = items[position].comment.replace("[\\n]+".toRegex(), "")
            holder.origin.text = items[position].origin?.content?.replace("[\\n]+".toRegex(), "")
            // Only an empty-string title falls back to the origin content. A null title is not
            // equal to "", so it is used as is.
            holder.articleTitle.text =
                if (items[position].origin?.title != "") items[position].origin?.title
                else items[position].origin?.content
            // Recycled holders may still show the image or article block from an earlier item.
            // Both start hidden, and the branches below show them again where needed.
            holder.zanmsgImage.visibility = View.GONE
            holder.articleGroup.visibility = View.GONE
            (holder.origin.layoutParams as ConstraintLayout.LayoutParams).apply {
                // 0 is ConstraintLayout.LayoutParams.PARENT_ID, so origin's end is pinned to the
                // parent's end and its link to another view is cleared. bindComment may change
                // this again.
                endToEnd = 0
                endToStart = ConstraintLayout.LayoutParams.UNSET
            }
            // feedType 0 labels reposts, 1 labels comments and replies, and 2 labels likes, as the
            // label strings in each branch show.
            when (feedType) {
                0 -> {
                    holder.typeTip.text = when (items[position].target_type) {
                        0 -> "转发了你的动态"
                        1 -> "转发了你的文章"
                        else -> "转发"
                    }
                    // Target 0 shows the origin text with an optional image, and target 1 shows
                    // the article block instead. Other targets leave origin visibility as it
                    // already is.
                    when (items[position].target_type) {
                        0 -> {
                            holder.articleGroup.visibility = View.GONE
                            holder.origin.visibility = View.VISIBLE
                            bindComment(holder, position)
                        }
                        1 -> {
                            holder.articleGroup.visibility = View.VISIBLE
                            holder.origin.visibility = View.GONE
                            bindArticle(holder, position)
                        }
                        else -> {
                        }
                    }

                    // position is captured at bind time, and items[position] is read when the
                    // click happens. notifyDataSetChanged in setItems and appendItems rebinds
                    // rows, so the captured position is refreshed after each list change.
                    holder.itemView.setOnClickListener {
                        val intent = Intent(holder.itemView.context, ZanmsgActivity::class.java).apply {
                            // A tap on the row opens the repost itself by reposted_id, while a tap
                            // on the origin text opens the original by origin.id.
                            putExtra("id", items[position].reposted_id)
                        }
                        holder.itemView.context.startActivity(intent)
                    }

                    holder.origin.setOnClickListener {
                        val intent = Intent(holder.itemView.context, ZanmsgActivity::class.java).apply {
                            putExtra("id", items[position].origin?.id)
                        }
                        holder.itemView.context.startActivity(intent)
                    }

                    // A Group has no view of its own to tap, so a listener is attached to each
                    // view it references, found through the row's root view.
                    holder.articleGroup.referencedIds.forEach({
                        holder.articleGroup.rootView.findViewById<View>(it).setOnClickListener {
                            val intent = Intent(holder.itemView.context, HomeBrowseDetailActivity::class.java).apply {
                                putExtra("id", items[position].origin?.id)
                            }
                            holder.itemView.context.startActivity(intent)
                        }
                    })
                }
                1 -> {
                    holder.typeTip.text = when (items[position].target_type) {
                        0 -> "评论了你的动态"
                        1 -> "评论了你的文章"
                        // Targets 2 and 3 are replies to comments. They share the origin-text
                        // layout of target 0, but their click destinations differ.
                        2, 3 -> "回复了评论"
                        else -> "评论"
                    }
                    when (items[position].target_type) {
                        0 -> {
                            holder.origin.visibility = View.VISIBLE
                            holder.articleGroup.visibility = View.GONE
                            bindComment(holder, position)
                        }
                        1 -> {
                            holder.articleGroup.visibility = View.VISIBLE
                            holder.origin.visibility = View.GONE
                            bindArticle(holder, position)
                        }
                        // bindComment still sizes the image and constraints from origin. The text
                        // set at the start of the bind is then replaced with the base comment
                        // being replied to.
                        2, 3 -> {
                            holder.origin.visibility = View.VISIBLE
                            holder.articleGroup.visibility = View.GONE
                            bindComment(holder, position)
                            holder.origin.text = items[position].base_comment?.comment
                        }
                    }
                    // Odd targets (1, 3) open the article detail page and even targets (0, 2) open
                    // the zanmsg page, both keyed by origin.id.
                    holder.itemView.setOnClickListener {
                        when (items[position].target_type) {
                            1, 3 -> {
                                val intent = Intent(holder.itemView.context, HomeBrowseDetailActivity::class.java).apply {
                                    putExtra("id", items[position].origin?.id)
                                }
                                holder.itemView.context.startActivity(intent)
                            }
                            0, 2 -> {
                                val intent = Intent(holder.itemView.context, ZanmsgActivity::class.java).apply {
                                    putExtra("id", items[position].origin?.id)
                                }
                                holder.itemView.context.startActivity(intent)
                            }
                            else -> {
                            }
                        }
                    }
                }
                2 -> {
                    holder.typeTip.text = when (items[position].target_type) {
                        0 -> "赞了你的动态"
                        1 -> "赞了你的文章"
                        2 -> "赞了你的动态评论"
                        3 -> "赞了你的文章评论"
                        4 -> "赞了你的动态评论回复"
                        5 -> "赞了你的文章评论回复"
                        else -> "赞了"
                    }
                    // The article block starts hidden in this branch, and only target 1 shows it
                    // again.
                    holder.articleGroup.visibility = View.GONE
                    when (items[position].target_type) {
                        0 -> {
                            bindComment(holder, position)
                            holder.origin.visibility = View.VISIBLE
                        }
                        1 -> {
                            bindArticle(holder, position)
                            holder.articleGroup.visibility = View.VISIBLE
                            holder.origin.visibility = View.GONE
                        }
                        // Liked comments and replies show the item's own comment text in the
                        // origin slot. bindComment is not called, so the image stays hidden from
                        // the reset above and the constraints keep their reset values.
                        2, 3, 4, 5 -> {
                            holder.origin.text = items[position].comment
                            holder.origin.visibility = View.VISIBLE
                        }
                    }
                    // In this feed the content line is hidden, because the comment text is already
                    // shown in the origin slot for targets 2 to 5.
                    holder.content.visibility = View.GONE
                    holder.itemView.setOnClickListener {
                        when (items[position].target_type) {
                            // Likes on article content (1, 3, 5) always open the article detail
                            // page by origin.id.
                            1, 3, 5 -> {
                                val intent = Intent(holder.itemView.context, HomeBrowseDetailActivity::class.java).apply {
                                    putExtra("id", items[position].origin?.id)
                                }
                                holder.itemView.context.startActivity(intent)
                            }
                            // For comment likes, the destination depends on what the origin is. If
                            // origin or zanmsg_type is null or matches neither source type, the
                            // tap does nothing.
                            2, 4 -> {
                                when (items[position].origin?.zanmsg_type) {
                                    ZanmsgRepostSource.ZANMSG.type -> {
                                        val intent =
                                            Intent(holder.itemView.context, ZanmsgActivity::class.java).apply {
                                                putExtra("id", items[position].origin?.id)
                                            }
                                        holder.itemView.context.startActivity(intent)
                                    }
                                    ZanmsgRepostSource.ARTICLE.type -> {
                                        val intent =
                                            Intent(holder.itemView.context, HomeBrowseDetailActivity::class.java).apply {
                                                putExtra("id", items[position].origin?.id)
                                            }
                                        holder.itemView.context.startActivity(intent)
                                    }
                                    else -> {
                                    }
                                }
                            }
                            0 -> {
                                val intent = Intent(holder.itemView.context, ZanmsgActivity::class.java).apply {
                                    putExtra("id", items[position].origin?.id)
                                }
                                holder.itemView.context.startActivity(intent)
                                holder.articleGroup.visibility = View.GONE
                            }
                        }
                    }
                }
            }


            // A missing user gives id 0, which startAuthorActivity treats as no author and
            // ignores. The nickname listener below follows the same rule.
            holder.userAvatar.setOnClickListener {
                startAuthorActivity(holder.itemView.context, items[position].user?.user_id ?: 0L)
            }
            holder.userNickname.setOnClickListener {
                startAuthorActivity(holder.itemView.context, items[position].user?.user_id ?: 0L)
            }
        } else if (holder.itemViewType == 20) {
            (holder as CommonUtils.PagerViewHolder).textView.text =
                if (items.isEmpty()) "— 这里空空如也 —"
                else "— 已经到达底线 —"
        }
    }

    /**
     * Opens the author page for userId, passed as the "userId" extra. Both the avatar and the
     * nickname listeners use this method.
     */
    private fun startAuthorActivity(context: Context, userId: Long) {
        if (userId == 0L) return
        val startAuthor = Intent(context, AuthorActivity::class.java)
        startAuthor.putExtra("userId", userId)
        context.startActivity(startAuthor)
    }

    /**
     * Only called for type-21 rows, so the cast to ViewHolder holds. It sets both visibility and
     * constraints in each branch, so no state from a recycled row is left behind.
     */
    private fun bindArticle(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ViewHolder
        // A missing origin, a null image or an empty image hides the cover. In that case the title's startToStart constraint
        // points at the article background, and the background margin is 15dp instead of the 25dp
        // used when a cover is present.
        if ((items[position].origin?.image ?: "") == "") {
            holder.articleCover.visibility = View.GONE
            (holder.articleTitle.layoutParams as ConstraintLayout.LayoutParams).startToStart = R.id.news_item_article_bg
            (holder.articleBg.layoutParams as ConstraintLayout.LayoutParams).marginStart =
                CommonUtils.dipToPixels(holder.itemView.context, 15f)
        } else {
            // The empty check above ensures origin and its image are non-null here, so the !! does
            // not throw. The URL is styled with the "MSG_ZW_imgsize" key before loading.
            ImageUtils.loadImage(
                holder.itemView.context,
                holder.articleCover,
                ImageUtils.toStyledUrl(items[position].origin?.image!!, "MSG_ZW_imgsize"),
                5
            )
            holder.articleCover.visibility = View.VISIBLE
            (holder.articleTitle.layoutParams as ConstraintLayout.LayoutParams).startToStart =
                ConstraintLayout.LayoutParams.UNSET
            (holder.articleBg.layoutParams as ConstraintLayout.LayoutParams).marginStart =
                CommonUtils.dipToPixels(holder.itemView.context, 25f)
        }
    }

    /**
     * Shows the origin's image beside the origin text when there is one, then re-anchors the
     * origin text's end to match.
     */
    private fun bindComment(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ViewHolder
        // A null origin and an empty image string are treated alike here, both hiding the image.
        if ((items[position].origin?.image ?: "") != "") {
            holder.zanmsgImage.visibility = View.VISIBLE
            // Uses the "MSG_DT_imgsize" style key, unlike the cover in bindArticle, and the same
            // non-null guarantee from the check above.
            ImageUtils.loadImage(
                holder.itemView.context,
                holder.zanmsgImage,
                ImageUtils.toStyledUrl(items[position].origin?.image!!, "MSG_DT_imgsize"),
                5
            )
        } else {
            holder.zanmsgImage.visibility = View.GONE
        }

        // The origin constraints depend on whether the item has its own comment. With a comment,
        // they match the reset done at the start of the bind. Without one, endToStart is tied to the zanmsg
        // image view.
        if (items[position].comment.isNotEmpty()) {
            (holder.origin.layoutParams as ConstraintLayout.LayoutParams).endToEnd = 0
            (holder.origin.layoutParams as ConstraintLayout.LayoutParams).endToStart =
                ConstraintLayout.LayoutParams.UNSET
        } else {
            (holder.origin.layoutParams as ConstraintLayout.LayoutParams).endToStart =
                R.id.news_item_zanmsg_image
            (holder.origin.layoutParams as ConstraintLayout.LayoutParams).endToEnd =
                ConstraintLayout.LayoutParams.UNSET
        }
    }

    /**
     * The extra slot is the footer, so an empty list still yields one row, and that row shows the
     * empty-list footer text.
     */
    override fun getItemCount(): Int =
        items.size + 1

    /**
     * With 3 items, positions 0 to 2 are regular rows (21) and position 3 is the footer (20).
     */
    override fun getItemViewType(position: Int): Int =
        if (position == items.size) 20 else 21

    /**
     * Keeps a reference to the caller's list rather than a copy, so later appendItems calls add to
     * that same list object.
     */
    fun setItems(newData: ArrayList<NewsItem>) {
        items = newData
        notifyDataSetChanged()
    }

    /**
     * Adds to whichever list is current and rebinds every row, including the footer, whose text
     * depends on whether the list is empty.
     */
    fun appendItems(newData: ArrayList<NewsItem>) {
        items.addAll(newData)
        notifyDataSetChanged()
    }

    /**
     * Returns the id of the last item, or 0 when the list is empty.
     */
    fun getLastId(): Long = if (items.isEmpty()) 0 else items[items.size - 1].id
}
