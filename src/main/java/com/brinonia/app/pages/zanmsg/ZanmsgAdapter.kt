/*
 * Shows ZansOrigin posts in a RecyclerView as cards with author, text, an image pager, inline
 * comments and an optional embedded repost, plus an optional footer row whose message depends on
 * whether the list is empty. The two-argument onBindViewHolder does the full bind, while the
 * update methods change the shared data list and notify with a payload string that the payload
 * overload routes to small rebinders for the like icon or counts line. Clicks only call the
 * nullable listener properties set by the host, and most of them look up the item at the holder's
 * adapter position at click time. imagePageMap remembers each card's pager page so a recycled card
 * reopens on the same image.
 */
package com.brinonia.app.pages.zanmsg

import android.graphics.BitmapFactory
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.adapter.CommentAdapter2
import com.brinonia.app.adapter.ImagePagerAdapter
import com.brinonia.app.components.MyImageGridView
import com.brinonia.app.models.AuthorInfo
import com.brinonia.app.models.Repost
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.models.ZansOrigin
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.brinonia.app.util.PrefsStore

/**
 * The list passed in becomes the backing store itself; showFooter adds one extra row after the
 * last item.
 */
class ZanmsgAdapter(_data: ArrayList<ZansOrigin>, private val showFooter: Boolean = true) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var data: ArrayList<ZansOrigin>
    /**
     * Maps a card position to the pager page last selected. The bind reads it with its position
     * argument, first storing 0 for a new position, and onPageSelected writes it under the
     * holder's adapterPosition.
     */
    private val imagePageMap = mutableMapOf<Int, Int>()
    var shareListener: ((Int) -> Unit)? = null
    var commentListener: ((Int) -> Unit)? = null
    /**
     * Called with the card's adapter position, its author, its current collected flag and the menu
     * button's on-screen x and y.
     */
    var collectListener: ((Int, AuthorInfo, Boolean, IntArray?) -> Unit)? = null
    var likeListener: ((Int, Boolean) -> Unit)? = null
    var avatarListener: ((Long) -> Unit)? = null
    var itemListener: ((Long, Int) -> Unit)? = null
    var reArticleListener: ((Int?) -> Unit)? = null
    /**
     * Called with full-size URLs, the tapped index and small-size URLs, all built from the
     * repost's images list.
     */
    var imageListener: ((ArrayList<String>, Int, ArrayList<String>) -> Unit)? = null

    init {
        this.data = _data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 21 inflates a post card. Any other type, which here is the 20 that getItemViewType gives
        // the footer position, inflates the simple footer.
        return when(viewType) {
            21 -> {
                with(LayoutInflater.from(parent.context)) {
                    val view =
                            inflate(R.layout.item_zanmsg_list, parent, false) as ViewGroup
                    ZanmsgViewHolder(view)
                }
            } else -> {
                with(LayoutInflater.from(parent.context)) {
                    val footer =
                            inflate(R.layout.item_simple_footer, parent, false) as ViewGroup
                    CommonUtils.PagerViewHolder(footer)
                }
            }
        }
    }

    /**
     * Appends the items and notifies the range starting at the old size, which pushes the footer
     * down; the footer is rebound for its text. An empty list notifies zero rows.
     */
    fun addItems(list: ArrayList<ZansOrigin>) {
        val lastSize = data.size
        data.addAll(list)
        notifyItemRangeInserted(lastSize, list.size)
        // data.size after the append is the footer's position. For example, 10 items plus 5 puts
        // the footer at 15.
        if (showFooter) notifyItemChanged(data.size)
    }

    fun replaceItems(list: ArrayList<ZansOrigin>) {
        // The caller's list object becomes the backing list. notifyDataSetChanged rebinds every
        // row, footer included.
        this.data = list
        notifyDataSetChanged()
    }

    fun updateLike(position: Int, like: Boolean) {
        data[position].like = like
        // like = true adds 1 to the stored likes value and false subtracts 1, both via
        // CommonUtils.addNumericOffset. The "like" payload sends this row to bindLikeState instead
        // of a full rebind.
        data[position].likes = CommonUtils.addNumericOffset(data[position].likes,
                if (like) 1L else -1L)
        notifyItemChanged(position, "like")
    }

    fun updateCommentCount(originId: Long, count: String) {
        // An unknown originId returns without notifying. The "comment" payload redraws only the
        // counts line through bindCountsText.
        val pos = data.indexOfFirst { it.id == originId }
        if (pos < 0) {
            return
        }
        data[pos].comments = count
        notifyItemChanged(pos, "comment")
    }

    /**
     * Only card holders are touched, so a footer holder passed here is ignored. The counts line is
     * redrawn together with the icon because the like count changed too.
     */
    private fun bindLikeState(target: Any, position: Int) {
        val data = data[position]
        when (target) {
            is ZanmsgViewHolder -> {
                target.likeButton.setImageBitmap(BitmapFactory.decodeResource(
                    target.itemView.resources,
                    if (data.like) R.drawable.np_liked_4x else {
                        R.drawable.np_like_4x
                    }))
                target.statusTipView.text = "${data.likes}赞·${data.comments}评论·${data.reposts}转发"
            }
        }
    }

    /**
     * Reached through the "comment" payload and redraws only the three counts.
     */
    private fun bindCountsText(target: Any, position: Int) {
        val data = data[position]
        when (target) {
            is ZanmsgViewHolder -> {
                target.statusTipView.text = "${data.likes}赞·${data.comments}评论·${data.reposts}转发"
            }
        }
    }

    /**
     * Reached through the "share" payload and writes the same counts text as bindCountsText.
     */
    private fun bindCounts(target: Any, position: Int) {
        val data = data[position]
        when (target) {
            is ZanmsgViewHolder -> {
                target.statusTipView.text = "${data.likes}赞·${data.comments}评论·${data.reposts}转发"
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val userId = PrefsStore.getLong2(holder.itemView.context, "self_id")
        if (userId != -1L) {
            PrefsStore.getLong2(holder.itemView.context, "self_id")
        }

        // The footer shows one message when there are no items and another once items exist.
        if (holder.itemViewType != 21) {
            val tipView =
                    holder.itemView.findViewById<TextView>(R.id.adapter_pager_text)
            tipView.text = if (data.size == 0) "- 这里空空如也 -" else "- 已经到达底线 -"
        } else {
            // Reads the item at the holder's adapterPosition, and the local name hides the data
            // field for the rest of this block.
            val data = data[holder.adapterPosition]

            with(holder as ZanmsgViewHolder) {
                // Holders are recycled, so both repost groups start hidden and the divider starts
                // at 22dp. Only the matching source_type branch reveals its group, and the ARTICLE
                // branch sets 12dp. A null or other source_type leaves both groups hidden.
                rePostGroup.visibility = View.GONE
                reArticleGroup.visibility = View.GONE
                val lp = dividerLine.layoutParams as ConstraintLayout.LayoutParams
                lp.topMargin = CommonUtils.dipToPixels(holder.itemView.context, 22f)

                // 展示「转发」内容
                when (data.repost_overview?.source_type) {
                    ZanmsgRepostSource.ZANMSG.type -> {
                        rePostGroup.visibility = View.VISIBLE
                        imagePager.visibility = View.GONE
                        // The reposted post's counts use the same three-part format as the card's
                        // own counts line.
                        rePostStatusTip.text = "${data.repost_overview?.likes}赞·" +
                                "${data.repost_overview?.comments}评论·${data.repost_overview?.reposts}转发"
                        rePostContent.text = data.repost_overview!!.content
                        // Empty repost text is hidden. Truncated text gets "..." appended before
                        // it is shown.
                        if (data.repost_overview!!.content.isEmpty())
                            rePostContent.visibility = View.GONE
                        else {
                            rePostContent.visibility = View.VISIBLE
                            val rePostText = if (data.repost_overview!!.truncate)
                                "${data.repost_overview!!.content}..." else data.repost_overview!!.content
                            // Collapses any run of two or more newlines to one, so "a\n\n\nb"
                            // becomes "a\nb".
                            rePostContent.text =
                                    rePostText.replace(Regex("[\\n]+[\\n]+"), "\n")
                        }
                        // The thumbnail grid is shown only when image_thumbs is non-null and
                        // non-empty.
                        if ((data.repost_overview!!.image_thumbs?.size ?: 0) > 0) {
                            rePostImages.visibility = View.VISIBLE
                            rePostImages.setItems(data.repost_overview!!.image_thumbs!!)
                        } else rePostImages.visibility = View.GONE
                        // Each view the group references gets its own listener, so tapping any
                        // part of the embedded repost reports the card's current adapter position.
                        rePostGroup.referencedIds.forEach {
                            holder.itemView.findViewById<View>(it).setOnClickListener {
                                reArticleListener?.invoke((holder as ZanmsgViewHolder).adapterPosition)
                            }
                        }
                        // A grid tap passes the tapped index along with URL lists styled from
                        // images, not from image_thumbs.
                        rePostImages.setOnImageClickListener { position ->
                            imageListener?.invoke(ImageUtils.toStyledUrls(data.repost_overview!!.images!!, "DT_full_size"),
                                    position, ImageUtils.toStyledUrls(data.repost_overview!!.images!!, "DTthumb_small_size"))
                        }
                    }
                    ZanmsgRepostSource.ARTICLE.type -> {
                        reArticleGroup.visibility = View.VISIBLE
                        reArticleTitle.text = data.repost_overview?.title
                        // Every newline is removed, so the article preview reads as one run of
                        // text.
                        reArticleContent.text = data.repost_overview?.content?.replace(Regex("[\\n]+"), "")
                        reArticleInfo.text = "${data.repost_overview?.author?.nickname}·" +
                                "${data.repost_overview?.likes}赞"
                        // Article reposts pull the divider up to 12dp, overriding the 22dp reset
                        // made earlier.
                        lp.topMargin = CommonUtils.dipToPixels(holder.itemView.context, 12f)
                        // The cover is cleared first so a recycled holder never keeps the previous
                        // card's image, whether the cover is then loaded or hidden.
                        reArticleCover.setImageDrawable(null)
                        reArticleGroup.referencedIds.forEach {
                            holder.itemView.findViewById<View>(it).setOnClickListener {
                                reArticleListener?.invoke((holder as ZanmsgViewHolder).adapterPosition)
                            }
                        }
                        // Both branches set the background margins, both title end constraints and
                        // the title start margin, because the holder may last have been bound the
                        // other way. With a cover the title ends at the cover's start. Without one
                        // it ends at the background's end.
                        if ((data.repost_overview?.image_thumbs?.size ?: 0) > 0) {
                            (reArticleBackground.layoutParams as ConstraintLayout.LayoutParams).apply {
                                setMarginStart(CommonUtils.dipToPixels(holder.itemView.context, 18f))
                                setMarginEnd(CommonUtils.dipToPixels(holder.itemView.context, 18f))
                            }
                            reArticleCover.visibility = View.VISIBLE
                            if (data.repost_overview != null)
                                // The cover shows the first of the transfer-size styled URLs built
                                // from images.
                                ImageUtils.loadImage(holder.itemView.context,
                                        reArticleCover, ImageUtils.toStyledUrls(data.repost_overview!!.images!!, "DT_transfer_size")[0], 5)
                            // -1 clears endToEnd so that only the constraint to the cover holds.
                            with(reArticleTitle.layoutParams as ConstraintLayout.LayoutParams) {
                                endToStart = R.id.zanmsg_item_re_article_cover
                                endToEnd = -1
                            }
                            with(reArticleTitle.layoutParams as ConstraintLayout.LayoutParams) {
                                setMarginStart(CommonUtils.dipToPixels(holder.itemView.context, 8f))
                            }
                        } else {
                            (reArticleBackground.layoutParams as ConstraintLayout.LayoutParams).apply {
                                setMarginStart(CommonUtils.dipToPixels(holder.itemView.context, 3f))
                                setMarginEnd(CommonUtils.dipToPixels(holder.itemView.context, 3f))
                            }
                            reArticleCover.visibility = View.GONE
                            with(reArticleTitle.layoutParams as ConstraintLayout.LayoutParams) {
                                // Mirrors the cover branch: endToStart is cleared and the title is
                                // anchored to the background's end.
                                endToStart = -1
                                endToEnd = R.id.zanmsg_item_re_article_bg
                            }
                            with(reArticleTitle.layoutParams as ConstraintLayout.LayoutParams) {
                                setMarginStart(CommonUtils.dipToPixels(holder.itemView.context, 24f))
                            }
                        }
                    }
                }

                // The avatar is loaded with the application context rather than the activity.
                ImageUtils.loadImage(holder.itemView.context.applicationContext, avatarView, data.author.avatar, -1)
                likeButton.setImageBitmap(BitmapFactory.decodeResource(holder.itemView.resources,
                        if (data.like) R.drawable.np_liked_4x else R.drawable.np_like_4x))

                statusTipView.text = "${data.likes}赞·${data.comments}评论·${data.reposts}转发"
                nicknameView.text = data.author.nickname
                timeView.text = CommonUtils.formatRelativeTime(data.created_at)
                // Empty content hides both the text and the read-all link. Otherwise
                // EllipsizeCheckTask decides whether read-all shows.
                if (data.content.isEmpty()) {
                    contentView.visibility = View.GONE
                    readAllView.visibility = View.GONE
                } else {
                    contentView.visibility = View.VISIBLE
                    val contentText = if (data.truncate) "${data.content}..." else data.content
                    // Collapses three or more newlines to a single blank line, so "a\n\n\n\nb"
                    // becomes "a\n\nb".
                    contentView.text =
                            contentText.replace(Regex("[\\n]+[\\n]+[\\n]+"), "\n\n")
                    // 检测文本是否被省略，并设置readAllView显隐
                    contentView.post(EllipsizeCheckTask(holder, data))
                }
                // Each bind installs a new LinearLayoutManager and a new CommentAdapter2 for this
                // card's comments.
                if (data.comment_list != null && (data.comment_list?.size ?: 0) > 0) {
                    commentList.visibility = View.VISIBLE
                    commentList.layoutManager = LinearLayoutManager(holder.itemView.context)
                    commentList.adapter = CommentAdapter2(data.comment_list!!)
                } else commentList.visibility = View.GONE

                if ((data.image_thumbs?.size ?: 0) > 0) {
                    imageGroup.visibility = View.VISIBLE
                    // Pages use thumb-size URLs styled from images, with image_thumbs passed
                    // alongside.
                    val pagerAdapter = ImagePagerAdapter(ImageUtils.toStyledUrls(data.images!!, "DT_GZ_thumb_size"), data.image_thumbs!!)
                    imagePager.adapter = pagerAdapter
                    // 记录当前页
                    val savedPage = if (imagePageMap[position] != null) imagePageMap[position]
                            ?: 0 else {
                        // The first bind of a position stores page 0, so later binds find a saved
                        // entry.
                        imagePageMap[position] = 0
                        0
                    }
                    // Clamps the saved page to the current image count. A saved 3 with 2 thumbs
                    // gives page 1. The list is non-empty here, so the upper bound is at least 0.
                    val currentPage = savedPage.coerceIn(0, data.image_thumbs!!.size - 1)
                    imagePager.currentItem = currentPage

                    // The counter reads "GIF" when the current thumb URL contains .gif or .GIF.
                    // Otherwise it reads page/total, so the second of three images shows "2/3".
                    if (!data.image_thumbs!![currentPage].contains(".gif") && !data.image_thumbs!![currentPage].contains(".GIF"))
                        imageCounter.text = "${currentPage + 1}/${data.image_thumbs!!.size}"
                    else {
                        imageCounter.text = "GIF"
                    }
                    // Opening the image browser casts the item's context to AppCompatActivity to
                    // get its fragment manager.
                    pagerAdapter.setOnItemClick { position ->
                        DialogUtils.showImageBrowse(holder.itemView.context,
                                (holder.itemView.context as AppCompatActivity)
                                        .supportFragmentManager, ImageUtils.toStyledUrls(data.images!!, "DT_full_size"), position,
                                ImageUtils.toStyledUrls(data.images!!, "DTthumb_small_size"))
                    }
                    // Clearing first stops a recycled pager from keeping listeners that were added
                    // for earlier cards.
                    imagePager.clearOnPageChangeListeners()
                    imagePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) {

                        }

                        override fun onPageScrolled(
                                position: Int,
                                positionOffset: Float,
                                positionOffsetPixels: Int
                        ) {

                        }

                        override fun onPageSelected(position: Int) {
                            // Looks up the item at the holder's current adapter position, not the
                            // one captured at bind time.
                            val tempData = this@ZanmsgAdapter.data[(holder as ZanmsgViewHolder).adapterPosition]

                            // The counter is first set to page/total and then replaced with "GIF"
                            // when the selected thumb URL contains .gif or .GIF.
                            imageCounter.text = "${position + 1}/${tempData.image_thumbs!!.size}"

                            if (tempData.image_thumbs!!.size > position) {
                                if (!tempData.image_thumbs!![position].contains(".gif")) {
                                    if (tempData.image_thumbs!![position].contains(".GIF"))
                                        imageCounter.text = "GIF"
                                } else imageCounter.text = "GIF"

                                // The page is saved under the current adapter position so the next
                                // bind of that row restores it.
                                imagePageMap[(holder as ZanmsgViewHolder).adapterPosition] = position
                            }
                        }

                    })
                } else imageGroup.visibility = View.GONE

                // View级监听
                holder.itemView.setOnClickListener {
                    // Uses the id captured at bind time, with the ZANMSG type.
                    itemListener?.invoke(data.id, ZanmsgRepostSource.ZANMSG.type)
                }
                // A click listener of its own makes the counts line take its taps, so tapping it
                // does not trigger the card's itemView listener.
                statusTipView.setOnClickListener(NoOpClickListener)
                avatarView.setOnClickListener {
                    // The author is looked up at click time, so inserts or removals since the bind
                    // don't change the target.
                    avatarListener?.invoke(this@ZanmsgAdapter.data[(holder as ZanmsgViewHolder).adapterPosition].author.user_id)
                }
                nicknameView.setOnClickListener {
                    avatarListener?.invoke(this@ZanmsgAdapter.data[(holder as ZanmsgViewHolder).adapterPosition].author.user_id)
                }
                likeButton.setOnClickListener {
                    // Passes the like state before any toggle. The host decides the new state and
                    // can then call updateLike.
                    likeListener?.invoke((holder as ZanmsgViewHolder).adapterPosition,
                            this@ZanmsgAdapter.data[(holder as ZanmsgViewHolder).adapterPosition].like)
                }
                commentButton.setOnClickListener {
                    commentListener?.invoke((holder as ZanmsgViewHolder).adapterPosition)
                }
                shareButton.setOnClickListener {
                    shareListener?.invoke((holder as ZanmsgViewHolder).adapterPosition)
                }
                menuButton.setOnClickListener {
                    // getLocationOnScreen writes the button's x and y into this two-element array.
                    val menuPos = IntArray(2)
                    (holder as ZanmsgViewHolder).menuButton.getLocationOnScreen(menuPos)
                    collectListener?.invoke((holder as ZanmsgViewHolder).adapterPosition,
                            this@ZanmsgAdapter.data[(holder as ZanmsgViewHolder).adapterPosition].author,
                            this@ZanmsgAdapter.data[(holder as ZanmsgViewHolder).adapterPosition].collected,
                            menuPos)
                }
            }
        }
    }

    override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
            payloads: MutableList<Any>
    ) {
        // With no payloads the base implementation forwards to the full two-argument bind.
        if (payloads.isNullOrEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Every payload in the batch is applied. Strings other than these three match no
            // branch.
            payloads.forEach {
                when (it) {
                    "like" -> {
                        bindLikeState(holder, position)
                    }
                    "comment" -> {
                        bindCountsText(holder, position)
                    }
                    "share" -> bindCounts(holder, position)
                }
            }
        }
    }

    /**
     * Valid only for item positions below data.size. The footer position has no item.
     */
    fun getItem(position: Int) = data[position]

    fun setEmptyListener(emptyListener: ((Int, Boolean, Int) -> Unit)?) {
        // 不做任何处理
    }

    /**
     * The post's id is used as the RecyclerView item id.
     */
    override fun getItemId(position: Int) = data[position].id

    /**
     * Finds each child view once when the holder is created, and binds reuse these references.
     */
    class ZanmsgViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val avatarView: ImageView =
                view.findViewById(R.id.zanmsg_item_avatar)
        val nicknameView: TextView =
                view.findViewById(R.id.zanmsg_item_nickname)
        val timeView: TextView =
                view.findViewById(R.id.zanmsg_item_time)
        val menuButton: ImageView =
                view.findViewById(R.id.zanmsg_item_menu_btn)
        val imagePager: ViewPager =
                view.findViewById(R.id.zanmsg_item_img_preview)
        val imageCounter: TextView =
                view.findViewById(R.id.zanmsg_item_img_current)
        val imageGroup: Group =
                view.findViewById(R.id.zanmsg_item_img_group)
        val contentView: TextView =
                view.findViewById(R.id.zanmsg_item_content)
        val readAllView: TextView =
                view.findViewById(R.id.zanmsg_item_read_all)
        val dividerLine: View =
                view.findViewById(R.id.zanmsg_item_line)
        val likeButton: ImageView =
                view.findViewById(R.id.zanmsg_item_like)
        val commentButton: ImageView =
                view.findViewById(R.id.zanmsg_item_comment)
        val shareButton: ImageView =
                view.findViewById(R.id.zanmsg_item_share)
        val statusTipView: TextView =
                view.findViewById(R.id.zanmsg_item_status_tip)
        val commentList: RecyclerView =
                view.findViewById(R.id.zanmsg_item_comment_list)
        val rePostGroup: Group =
                view.findViewById(R.id.zanmsg_item_re_post_group)
        val reArticleBackground: View =
                view.findViewById(R.id.zanmsg_item_re_article_bg)
        val reArticleCover: ImageView =
                view.findViewById(R.id.zanmsg_item_re_article_cover)
        val rePostContent: TextView =
                view.findViewById(R.id.zanmsg_item_re_post_content)
        val rePostImages: MyImageGridView =
                view.findViewById(R.id.zanmsg_item_re_post_images)
        val rePostStatusTip: TextView =
                view.findViewById(R.id.zanmsg_item_re_post_status_tip)
        val reArticleGroup: Group =
                view.findViewById(R.id.zanmsg_item_re_article_group)
        val reArticleTitle: TextView =
                view.findViewById(R.id.zanmsg_item_re_article_title)
        val reArticleContent: TextView =
                view.findViewById(R.id.zanmsg_item_re_article_content)
        val reArticleInfo: TextView =
                view.findViewById(R.id.zanmsg_item_re_article_info)
    }

    /**
     * Posted from the bind so it runs after the TextView has been laid out, when lineCount and
     * layout are available. It reads the item captured at bind time.
     */
    class EllipsizeCheckTask(private val holder: RecyclerView.ViewHolder, private val data: ZansOrigin) : Runnable {
        override fun run() {
            val contentView = (holder as ZanmsgViewHolder).contentView
            val readAllView = (holder as ZanmsgViewHolder).readAllView
            contentView.ellipsize = TextUtils.TruncateAt.END
            val lineCount = contentView.lineCount

            var isEllipsize = false
            // Stops at the first line that reports ellipsized characters. A null layout counts as
            // no ellipsis.
            for (i in 0 until lineCount) {
                val ellipsisCount =
                        contentView.layout?.getEllipsisCount(i) ?: 0
                if (ellipsisCount > 0) {
                    // An ellipsis counts only when the text reaches maxLines. Otherwise ellipsize
                    // is turned off again.
                    if (contentView.lineCount >= contentView.maxLines)
                        isEllipsize = true
                    else
                        contentView.ellipsize = null
                    break
                }
            }
            // Read-all shows when the item is flagged truncate or the shown text was cut off.
            readAllView.visibility = if (!data.truncate && !isEllipsize) View.GONE else View.VISIBLE
        }
    }

    /**
     * Takes clicks without doing anything, used to keep taps on the counts line away from the
     * card.
     */
    object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    /**
     * Sets the collected flag, which the menu listener reports, and notifies with the "collect"
     * payload.
     */
    fun updateCollected(position: Int, collected: Boolean) {
        this.data[position].collected = collected
        notifyItemChanged(position, "collect")
    }

    override fun getItemCount(): Int {
        // With the footer, 10 items give 11 rows.
        return if (showFooter) data.size + 1 else data.size
    }

    override fun getItemViewType(position: Int): Int {
        // The row after the last item gets type 20. With 10 items, position 10 is type 20 and
        // positions 0 to 9 are 21.
        return if (position == data.size) 20 else 21
    }

    // 更新关注状态
    fun updateFollowing(userId: Long, following: Boolean) {
        // Matches cards whose own author or embedded repost author has this id. Only the matching
        // author objects get the new flag, and each card gets a full rebind at its indexOf
        // position.
        data.filter { it.repost_overview?.author?.user_id == userId || it.author.user_id == userId }
            .forEach {
                if (it.repost_overview != null)
                    if (it.repost_overview!!.author.user_id == userId)
                        it.repost_overview!!.author.following = following
                if (it.author.user_id == userId) {
                    it.author.following = following
                }
                notifyItemChanged(data.indexOf(it))
            }
    }

    /**
     * Packs this card's post into a Repost with the ZANMSG type, an empty fourth argument and the
     * post's id, author, content, truncate flag, image lists, creation time and repost count.
     */
    fun buildRepost(postion: Int) = Repost(ZanmsgRepostSource.ZANMSG.type, data[postion].id, data[postion].author, "",
            data[postion].content, data[postion].truncate, data[postion].images, data[postion].image_thumbs, data[postion].created_at, data[postion].reposts)

    fun removeItem(position: Int) {
        // Rows after the removed one, footer included, shift up by one.
        this.data.removeAt(position)
        notifyItemRemoved(position)
    }
}
