/*
 * Shows a feed of short posts and articles in a RecyclerView, followed by one footer row. dataType
 * decides what data holds: with -1 and 2 it holds Zans wrappers whose origin carries the post, and
 * with 0 and 1 it holds ZansOrigin objects directly; most methods repeat that cast before reading
 * a row. Binding fills each recycled row and wires its clicks either to host callbacks or to
 * actions the adapter runs itself. Those actions (like, collect, delete, report) call the API,
 * clear repository caches, change the row model in place and then notify with a payload.
 */
package com.brinonia.app.adapter

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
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
import com.brinonia.app.api.ZanMsgRepository
import com.brinonia.app.components.BubbleMenu
import com.brinonia.app.components.MyImageGridView
import com.brinonia.app.models.HomeType
import com.brinonia.app.models.ReportCreate
import com.brinonia.app.models.Repost
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.models.Zans
import com.brinonia.app.models.ZansOrigin
import com.brinonia.app.pages.author.AuthorActivity
import com.brinonia.app.pages.common.ReportActivity
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.brinonia.app.util.PrefsStore

/**
 * The list is kept by reference, so setData, prependData, appendData and the like, collect and
 * delete callbacks all change the list the caller passed in. dataType defaults to -1, the Zans
 * layout; any value other than -1 or 2 makes getItemId and binding cast rows to ZansOrigin.
 */
class HomeAdapter(private var data: ArrayList<Any>, private var dataType: Int = -1) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Called with the inner post id from getItemId and its kind: the Zans type for wrapped rows,
     * otherwise dataType.
     */
    private var itemClickListener: ((l: Long, z: Int) -> Unit)? = null
    /**
     * The position-based callbacks hand the host only the adapter position captured at bind time;
     * the host reads the row with getItem or getRepost.
     */
    private var repostClickListener: ((i: Int) -> Unit)? = null
    private var shareClickListener: ((i: Int) -> Unit)? = null
    private var commentClickListener: ((i: Int) -> Unit)? = null
    private var followClickListener: ((i: Int) -> Unit)? = null

    /**
     * Stays 0 until a bind finds a stored self_id other than -1; showBubbleMenu compares authors
     * against it to decide whether to offer delete.
     */
    private var selfId: Long = 0 // 当前用户id
    /**
     * Taken from the row view on every bind, so it is only initialised after the first
     * onBindViewHolder; toggleLike, deleteItem, image browsing and the author clicks use it.
     */
    private lateinit var context: Context

    /**
     * Replaces any earlier listener; passing null turns the callback off, since every call site
     * uses ?.invoke.
     */
    fun setItemClickListener(listener: ((l: Long, z: Int) -> Unit)?) {
        itemClickListener = listener
    }

    fun setShareClickListener(listener: ((i: Int) -> Unit)?) {
        shareClickListener = listener
    }

    fun setCommentClickListener(listener: ((i: Int) -> Unit)?) {
        commentClickListener = listener
    }

    fun setRepostClickListener(listener: ((i: Int) -> Unit)?) {
        repostClickListener = listener
    }

    fun setFollowClickListener(listener: ((i: Int) -> Unit)?) {
        followClickListener = listener
    }

    // 重置数据
    fun setData(newData: ArrayList<Any>) {
        // Swaps the list reference rather than copying it, then redraws every row, footer
        // included.
        data = newData
        notifyDataSetChanged()
    }

    // 添加到前面
    fun prependData(list: ArrayList<Any>) {
        // New items go to index 0 in their given order; the full refresh also rebinds the footer.
        data.addAll(0, list)
        notifyDataSetChanged()
    }

    // 添加到后面
    fun appendData(list: ArrayList<Any>) {
        // The new range is announced from the old size, and the footer, which moves down, is
        // rebound, since its text depends on whether the list is empty.
        val dSize = data.size
        data.addAll(list)
        notifyItemRangeInserted(dSize, list.size)
        notifyItemChanged(data.size)
    }

    /**
     * Returns the raw element, a Zans or a ZansOrigin depending on dataType; index data.size is
     * the footer and has no element.
     */
    fun getItem(i: Int): Any {
        return data[i]
    }

    /**
     * Builds the Repost for the inner post. For wrapped rows the kind is Zans.type, and the time
     * field follows it: created_at for ZANMSG, published_at otherwise. For 0 and 1, dataType
     * itself is the kind. Any other dataType falls through to an empty Repost().
     */
    fun getRepost(i: Int): Repost {
        when (dataType) {
            -1 -> {
                val it = data[i] as Zans
                val v = it.origin
                return Repost(it.type, getItemId(i), v.author, v.title, v.content, v.truncate, v.images, v.image_thumbs, if (it.type == HomeType.ZANMSG.type) v.created_at else v.published_at, v.reposts)
            }
            0, 1 -> {
                val it = data[i] as ZansOrigin
                return Repost(dataType, getItemId(i), it.author, it.title, it.content, it.truncate, it.images, it.image_thumbs, if (dataType == HomeType.ZANMSG.type) it.created_at else it.published_at, it.reposts)
            }
            2 -> {
                val it = data[i] as Zans
                val v = it.origin
                return Repost(it.type, getItemId(i), v.author, v.title, v.content, v.truncate, v.images, v.image_thumbs, if (it.type == HomeType.ZANMSG.type) v.created_at else v.published_at, v.reposts)
            }
        }
        return Repost()
    }

    /**
     * One extra row for the footer, so an empty list still shows a single row: the empty-list
     * footer.
     */
    override fun getItemCount(): Int {
        return data.size + 1
    }

    /**
     * Returns the id of the inner post, not of the Zans wrapper; every API path and cache key in
     * this adapter is built from it.
     */
    override fun getItemId(position: Int): Long {
        when (dataType) {
            -1, 2 -> {
                return (data[position] as Zans).origin.id
            }
            else -> {
                return (data[position] as ZansOrigin).id
            }
        }
    }

    /**
     * Only the index just past the last data element is the footer; all others are items.
     */
    override fun getItemViewType(position: Int): Int {
        var type = VIEW_TYPE_ITEM
        when {
            position == data.size -> type = VIEW_TYPE_FOOT
            else -> type = VIEW_TYPE_ITEM
        }
        return type
    }

    /**
     * Returns 0 for an empty list or an unknown dataType. With -1 it is the id of the Zans wrapper
     * itself, while 2 uses the inner origin id.
     */
    fun getLastId(): Long {
        when (dataType) {
            -1 -> {
                return if (data.isEmpty()) 0 else (data.last() as Zans).id
            }
            2 -> {
                return if (data.isEmpty()) 0 else (data.last() as Zans).origin.id
            }
            0, 1 -> {
                return if (data.isEmpty()) 0 else (data.last() as ZansOrigin).id
            }
            else -> {
                return 0
            }
        }
    }

    /**
     * Any view type other than VIEW_TYPE_ITEM inflates the pager footer. Every item row uses the
     * same item_zanmsg layout, and its parts are shown or hidden during bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType != VIEW_TYPE_ITEM) {
            val footer = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_pager, parent, false) as ViewGroup
            CommonUtils.PagerViewHolder(footer)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_zanmsg, parent, false) as ViewGroup
            HomeViewHolder(view)
        }
    }

    /**
     * Payload binds refresh only part of the row, and an empty payload list falls back to the full
     * bind through super. Payloads are matched as exact strings: 'like' redraws the button image
     * and counts, while 'comment', 'share' and 'collect' redraw only the count line. Any other
     * payload, such as 'delete', changes nothing here. The casts assume the payload targets an
     * item row, not the footer.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            for (payload in payloads) {
                when (payload) {
                    "like" -> updateLikeView(holder as HomeViewHolder, position)
                    "comment" -> bindCounts(holder as HomeViewHolder, position)
                    "share" -> bindCounts(holder as HomeViewHolder, position)
                    "collect" -> bindCounts(holder as HomeViewHolder, position)
                }
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Context and selfId are refreshed on each bind; selfId keeps its previous value when the
        // stored id reads -1.
        context = viewHolder.itemView.context
        if (PrefsStore.getLong2(context, "self_id") != -1L)
            selfId = PrefsStore.getLong2(viewHolder.itemView.context, "self_id")

        when (viewHolder.itemViewType) {
            // The footer shows empty-list text when data has no items and end-of-list text
            // otherwise; appendData rebinds it so the text stays in step.
            VIEW_TYPE_FOOT -> {
                (viewHolder as CommonUtils.PagerViewHolder).textView.text = if (data.isEmpty())
                    "— 这里空空如也 —" else "— 已经到达底线 —"
            }
            VIEW_TYPE_ITEM -> {
                val content = data[position]
                // Both paths end in a ZansOrigin, so the rest of the bind reads the same fields
                // whatever the dataType.
                val result = if (dataType == -1 || dataType == 2) {
                    (content as Zans).origin
                } else {
                    content as ZansOrigin
                }

                val holder = viewHolder as HomeViewHolder

                // Holders are recycled, so every optional part is hidden first and only the parts
                // this row needs are shown again below. Without this, a repost preview from an
                // earlier row could stay visible.
                holder.rePostGroup.visibility = View.GONE
                holder.reArticleGroup.visibility = View.GONE
                holder.articleGroup.visibility = View.GONE
                holder.articleCover.visibility = View.GONE
                holder.zanmsgImages.visibility = View.GONE
                holder.readAll.visibility = View.GONE
                holder.zanmsgContent.visibility = View.GONE

                // The margin is reset to 22dp on each bind, because the article repost branch
                // shrinks it to 12dp and the holder may be reused.
                val layoutParams = holder.zanmsgLine.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.topMargin = CommonUtils.dipToPixels(viewHolder.itemView.context, 22F)

                ImageUtils.loadImage(viewHolder.itemView.context.applicationContext, holder.avatar3, result.author.avatar, -1)
                // The icon is red when result.like is true and white otherwise.
                holder.likeButton.setImageBitmap(BitmapFactory.decodeResource(viewHolder.itemView.resources, if (result.like) R.drawable.red_firework else R.drawable.white_firework))
                holder.statusTip.text = "${result.likes}赞 · ${result.comments}评 · ${result.reposts}转"
                holder.nickname3.text = result.author.nickname
                // The zanmsg layout is chosen by Zans.type 0 for wrapped rows or by dataType 0 for
                // plain rows. A Zans row with type 1, or dataType 1, takes the article branch. Any
                // other row shows only the header, counts and comments.
                if ((content is Zans && content.type == 0) || dataType == 0) {
                    holder.time.text = CommonUtils.formatRelativeTime(result.created_at)
                    // repost_overview is optional; when it is null, or its source type is neither
                    // ZANMSG nor ARTICLE, no preview is shown.
                    when (result.repost_overview?.source_type) {
                        ZanmsgRepostSource.ZANMSG.type -> {
                            holder.rePostGroup.visibility = View.VISIBLE
                            holder.rePostStatusTip.text = "${result.repost_overview?.likes}赞 · ${result.repost_overview?.comments}评 · ${result.repost_overview?.reposts}转"
                            // Non-null here because its source_type just matched.
                            val repostOverview = result.repost_overview!!
                            holder.rePostContent.text = repostOverview.content
                            if (repostOverview.content.isEmpty()) {
                                holder.rePostContent.visibility = View.GONE
                            } else {
                                holder.rePostContent.visibility = View.VISIBLE
                                // A server-truncated preview gets '...' appended. Then any run of
                                // two or more newlines collapses to one, so 'a\n\n\nb' shows as
                                // 'a\nb'.
                                val repostText = if (repostOverview.truncate) "${repostOverview.content}..." else repostOverview.content
                                holder.rePostContent.text = repostText.replace("[\\n]+[\\n]+".toRegex(), "\n")
                            }
                            if (result.repost_overview!!.image_thumbs?.isNotEmpty() == true) {
                                holder.rePostImages.visibility = View.VISIBLE
                                holder.rePostImages.setItems(result.repost_overview!!.image_thumbs!!)
                            } else {
                                holder.rePostImages.visibility = View.GONE
                            }
                            // Every view referenced by the ConstraintLayout group gets the same
                            // click, so tapping any part of the preview reports this row's
                            // position to the repost callback.
                            for (referencedId in holder.rePostGroup.referencedIds) {
                                viewHolder.itemView.findViewById<View>(referencedId).setOnClickListener {
                                    repostClickListener?.invoke(position)
                                }
                            }
                            holder.rePostImages.setOnImageClickListener { index ->
                                run {
                                    // Both lists are built from the full images list, styled as
                                    // full size and as small thumbnail; the browser opens at the
                                    // tapped index.
                                    val images = ImageUtils.toStyledUrls(result.repost_overview!!.images!!, "DT_full_size")
                                    val thumbs = ImageUtils.toStyledUrls(result.repost_overview!!.images!!, "DTthumb_small_size")
                                    // The cast needs the row's context to be an AppCompatActivity,
                                    // for its fragment manager.
                                    DialogUtils.showImageBrowse(context, (context as AppCompatActivity).supportFragmentManager, images, index, thumbs)
                                }
                            }
                        }
                        ZanmsgRepostSource.ARTICLE.type -> {
                            holder.reArticleGroup.visibility = View.VISIBLE
                            holder.reArticleTitle.text = result.repost_overview?.title
                            // Article preview text drops every newline, so it reads as one block.
                            holder.reArticleContent.text = result.repost_overview?.content?.replace("[\\n]+".toRegex(), "")
                            holder.reArticleStatusTip.text = "${result.repost_overview?.likes}赞 · ${result.repost_overview?.comments}评 · ${result.repost_overview?.reposts}转"
                            // The margin drops to 12dp, from the 22dp default set above.
                            val layoutParams2 = holder.zanmsgLine.layoutParams as ConstraintLayout.LayoutParams
                            layoutParams2.topMargin = CommonUtils.dipToPixels(viewHolder.itemView.context, 12F)
                            // Cleared first, so a cover left from another row does not show while
                            // this row has no cover or a new load is running.
                            holder.reArticleCover.setImageDrawable(null)
                            // Whether to show a cover is decided by image_thumbs, but the URL
                            // comes from images[0] with the transfer style.
                            if ((result.repost_overview?.image_thumbs?.size ?: 0) > 0) {
                                holder.reArticleCover.visibility = View.VISIBLE
                                if (result.repost_overview != null) {
                                    ImageUtils.loadImage(viewHolder.itemView.context, holder.reArticleCover, ImageUtils.toStyledUrls(result.repost_overview!!.images!!, "DT_transfer_size")[0], 5)
                                }
                            }
                            for (referencedId in holder.reArticleGroup.referencedIds) {
                                viewHolder.itemView.findViewById<View>(referencedId).setOnClickListener {
                                    repostClickListener?.invoke(position)
                                }
                            }
                        }
                        else -> {
                        }
                    }

                    // Empty text hides both the content and the read-all link; the layout check
                    // below runs only when there is text.
                    if (result.content.isEmpty()) {
                        holder.zanmsgContent.visibility = View.GONE
                        holder.readAll.visibility = View.GONE
                    } else {
                        holder.zanmsgContent.visibility = View.VISIBLE
                        val contentText = if (result.truncate) "${result.content}..." else result.content
                        // Three or more newlines in a row shrink to one blank line: 'a\n\n\n\nb'
                        // becomes 'a\n\nb'.
                        holder.zanmsgContent.text = contentText.replace("[\\n]+[\\n]+[\\n]+".toRegex(), "\n\n")
                        // Posted so it runs after layout, since lineCount and layout exist only
                        // once the TextView is measured. The loop stops at the first line with an
                        // ellipsis: if the view has reached maxLines the text was cut, otherwise
                        // ellipsize is removed. Read-all shows when the text was cut or the server
                        // marked it truncate; a fitting text with truncate false hides it.
                        holder.zanmsgContent.post {
                            run {
                                holder.zanmsgContent.ellipsize = TextUtils.TruncateAt.END
                                var isEllipsized = false
                                for (i in 0 until holder.zanmsgContent.lineCount) {
                                    val layout = holder.zanmsgContent.layout
                                    if (layout != null) {
                                        val ellipsisCount = layout.getEllipsisCount(i)
                                        if (ellipsisCount > 0) {
                                            if (holder.zanmsgContent.lineCount >= holder.zanmsgContent.maxLines) {
                                                isEllipsized = true
                                                break
                                            }
                                            holder.zanmsgContent.ellipsize = null
                                            break
                                        }
                                    }
                                }
                                holder.readAll.visibility = if (!result.truncate && !isEllipsized) View.GONE else View.VISIBLE
                            }
                        }
                    }

                    // The listener is set on every zanmsg row before the images; tapped indexes
                    // map into result.images.
                    holder.zanmsgImages.setOnImageClickListener { index ->
                        run {
                            val images = ImageUtils.toStyledUrls(result.images!!, "DT_full_size")
                            val thumbs = ImageUtils.toStyledUrls(result.images!!, "DTthumb_small_size")
                            DialogUtils.showImageBrowse(context, (context as AppCompatActivity).supportFragmentManager, images, index, thumbs)
                        }
                    }
                    // The grid shows thumbnails; full images load only in the browser.
                    if (result.image_thumbs!!.size > 0) {
                        holder.zanmsgImages.visibility = View.VISIBLE
                        holder.zanmsgImages.setItems(result.image_thumbs!!)
                    } else {
                        holder.zanmsgImages.visibility = View.GONE
                    }
                } else if ((content is Zans && content.type == 1) || dataType == 1) {
                    // Article rows show the title, the content and, when thumbnails exist, the
                    // first thumbnail as cover.
                    holder.articleGroup.visibility = View.VISIBLE
                    holder.articleContent.text = result.content
                    holder.articleTitle.text = result.title
                    if ((result.image_thumbs?.size ?: 0) > 0) {
                        holder.articleCover.visibility = View.VISIBLE
                        ImageUtils.loadImage(context, holder.articleCover, result.image_thumbs?.get(0), 5)
                    } else {
                        holder.zanmsgImages.visibility = View.GONE
                    }
                }

                // Inline comments get a new layout manager and a new CommentAdapter2 on every
                // bind; a null or empty list hides the nested list.
                val extraList = result.comment_list
                if (extraList != null) {
                    if (extraList.size > 0) {
                        holder.commentList.visibility = View.VISIBLE
                        holder.commentList.layoutManager = LinearLayoutManager(viewHolder.itemView.context)
                        holder.commentList.adapter = CommentAdapter2(extraList)

                    } else {
                        holder.commentList.visibility = View.GONE
                    }
                } else {
                    holder.commentList.visibility = View.GONE
                }

                // 点击事件
                viewHolder.itemView.setOnClickListener {
                    // id,是文章还是赞赞动态
                    val id = getItemId(position)
                    // The kind passed on is the wrapper's type for Zans rows and dataType
                    // otherwise.
                    val type = if (content is Zans) {
                        content.type
                    } else {
                        dataType
                    }
                    itemClickListener?.invoke(id, type)
                }

                // 点击头像
                holder.avatar3.setOnClickListener {
                    // Avatar and nickname both open the author page of the inner post's author.
                    val intent = Intent(context, AuthorActivity::class.java)
                    intent.putExtra("userId", result.author.user_id)
                    context.startActivity(intent)
                }
                holder.nickname3.setOnClickListener {
                    val intent = Intent(context, AuthorActivity::class.java)
                    intent.putExtra("userId", result.author.user_id)
                    context.startActivity(intent)
                }

                // 点赞
                holder.likeButton.setOnClickListener {
                    // Like state is toggled by the adapter itself; no host callback is involved.
                    toggleLike(holder, position)
                }

                // 评论
                holder.commentButton.setOnClickListener {
                    commentClickListener?.invoke(position)
                }

                // 分享
                holder.shareButton.setOnClickListener {
                    shareClickListener?.invoke(position)
                }

                // 气泡
                holder.menuButton.setOnClickListener {
                    // The menu button's screen coordinates anchor the bubble menu.
                    val location = IntArray(2)
                    holder.menuButton.getLocationOnScreen(location)
                    showBubbleMenu(holder, position, location)

                }
            }
        }
    }

    /**
     * Reads the current like flag, then sends DELETE to unlike or POST to like on the zanmsgs or
     * articles path for the inner id. Only on success does it clear the detail and list caches,
     * flip the flag, shift the count by one and notify with the 'like' payload, so only the button
     * and counts redraw. The error callback is empty, so a failed request leaves model and view
     * unchanged.
     */
    private fun toggleLike(holder: HomeViewHolder, position: Int) {
        val content = data[position]
        val result = if (dataType == -1 || dataType == 2) {
            (content as Zans).origin
        } else {
            content as ZansOrigin
        }
        val like = result.like

        // A row is a zanmsg when its wrapper type is ZANMSG or dataType is 0; every other row,
        // including dataType 1 and wrapped articles, is treated as an article.
        val url: String = if ((content is Zans && content.type == HomeType.ZANMSG.type) || dataType == 0) {
            "/zanmsgs/"
        } else {
            "/articles/"
        }

        if (like) {
            ApiClient.deleteJson(
                    context, url + getItemId(position) + "/like",
                    { _ ->
                        run {
                            ZanMsgRepository.clearDetailCache(context, getItemId(position))
                            ZanMsgRepository.clearAllCaches(context)
                            result.like = false
                            result.likes = CommonUtils.addNumericOffset(result.likes, -1)
                            notifyItemChanged(position, "like")
                        }
                    }, {
            })
        } else {
            ApiClient.postJson(context, url + getItemId(position) + "/like", mapOf(),
                    { _ ->
                        run {
                            result.like = true
                            result.likes = CommonUtils.addNumericOffset(result.likes, 1)

                            ZanMsgRepository.clearDetailCache(context, getItemId(position))
                            ZanMsgRepository.clearAllCaches(context)
                            notifyItemChanged(position, "like")
                        }
                    }, {
            })
        }
    }

    /**
     * Removes the collection with DELETE. On success it clears the caches, sets collected to
     * false, lowers collects by one and redraws the counts with the 'collect' payload. On failure
     * a non-empty server message is shown. Otherwise handleErrorCode gets the code first, and a
     * generic toast with the code appears only when it returns false.
     */
    private fun cancelCollect(holder: HomeViewHolder, position: Int) {
        val content = data[position]
        val result = if (dataType == -1 || dataType == 2) {
            (content as Zans).origin
        } else {
            content as ZansOrigin
        }
        // Fixed when the request starts; the success callback clears caches with this id.
        val id = getItemId(position)
        val c = holder.itemView.context
        val url: String = if ((content is Zans && content.type == HomeType.ZANMSG.type) || dataType == 0) {
            "/zanmsgs/${getItemId(position)}/collection"
        } else {
            "/articles/${getItemId(position)}/collection"
        }
        ApiClient.deleteJson(c, url,
                { _ ->
                    run {
                        ZanMsgRepository.clearDetailCache(c, id)
                        ZanMsgRepository.clearAllCaches(c)

                        result.collected = false
                        result.collects = CommonUtils.addNumericOffset(result.collects, -1)
                        notifyItemChanged(position, "collect")
                        DialogUtils.showToast(c, "已取消收藏")
                    }
                }, {
            if (it.second.isNotEmpty()) {
                DialogUtils.showToast(c, it.second)
            } else {
                if (!DialogUtils.handleErrorCode(c, it.first)) {
                    DialogUtils.showToast(c, "取消收藏失败：${it.first}")
                }
            }
        })
    }

    /**
     * Same flow as cancelCollect, with POST: success sets collected to true, raises collects by
     * one and shows a confirmation before the payload redraw.
     */
    private fun collect(holder: HomeViewHolder, position: Int) {
        val content = data[position]
        val result = if (dataType == -1 || dataType == 2) {
            (content as Zans).origin
        } else {
            content as ZansOrigin
        }
        val id = getItemId(position)
        val c = holder.itemView.context
        val url: String = if ((content is Zans && content.type == HomeType.ZANMSG.type) || dataType == 0) {
            "/zanmsgs/${getItemId(position)}/collection"
        } else {
            "/articles/${getItemId(position)}/collection"
        }
        ApiClient.postJson(c, url, mapOf(),
                { _ ->
                    run {
                        ZanMsgRepository.clearDetailCache(c, id)
                        ZanMsgRepository.clearAllCaches(c)

                        result.collected = true
                        result.collects = CommonUtils.addNumericOffset(result.collects, 1)
                        DialogUtils.showToast(c, "已收藏")
                        notifyItemChanged(position, "collect")
                    }
                }, {
            if (it.second.isNotEmpty()) {
                DialogUtils.showToast(c, it.second)
            } else {
                if (!DialogUtils.handleErrorCode(c, it.first)) {
                    DialogUtils.showToast(c, "收藏失败：${it.first}")
                }
            }
        })

    }

    /**
     * Deletes the post. On success it clears the caches, removes the element at the position
     * captured when the menu opened and announces the removal. Errors are handled as in collect:
     * the server message first, then handleErrorCode, then a generic toast with the code.
     */
    private fun deleteItem(position: Int) {
        val content = data[position]
        var url = ""
        if ((content is Zans && content.type == HomeType.ZANMSG.type) || dataType == 0) {
            url = "/zanmsgs/${getItemId(position)}"
        } else {
            url = "/articles/${getItemId(position)}/"
        }
        ApiClient.deleteJson(context, url, {
            _ ->
            run {
                ZanMsgRepository.clearDetailCache(context, getItemId(position))
                ZanMsgRepository.clearAllCaches(context)
                notifyItemChanged(position, "delete")
                DialogUtils.showToast(context, "删除成功")
                data.removeAt(position)
                notifyItemRemoved(position)
                // Rows below were bound with their old positions; rebind them.
                notifyItemRangeChanged(position, data.size - position + 1)
            }
        }, {
            if (it.second.isNotEmpty()) {
                DialogUtils.showToast(context, it.second)
            } else {
                if (!DialogUtils.handleErrorCode(context, it.first)) {
                    DialogUtils.showToast(context, "删除失败：${it.first}")
                }
            }
        })
    }

    /**
     * Builds the menu from the author and the collected flag as they are now. The current user's
     * own posts offer only delete; other posts offer follow or unfollow, collect or uncollect, and
     * report. Selection ids 0 to 3 route the callback. The menu appears 35dp right of and 25dp
     * below the button's top-left corner.
     */
    private fun showBubbleMenu(holder: HomeViewHolder, position: Int, isPos: IntArray) {
        val content = data[position]
        val result = if (dataType == -1 || dataType == 2) {
            (content as Zans).origin
        } else {
            content as ZansOrigin
        }
        val author = result.author
        val collected = result.collected
        val c = holder.itemView.context

        // With no stored id, selfId stays 0 and matches only an author whose user_id is 0.
        val items = if (c.let { author.user_id == selfId }) {
            arrayOf(BubbleMenu.Selection(0, "删除", R.drawable.ic_delete))
        } else {
            arrayOf(BubbleMenu.Selection(1,
                    if (author.following) "取消关注" else "关注",
                    if (author.following) R.drawable.ic_selfinfo else R.drawable.ic_followed),
                    BubbleMenu.Selection(2,
                            if (collected) "取消收藏" else "收藏",
                            if (collected) R.drawable.ic_collected else R.drawable.ic_collect),
                    BubbleMenu.Selection(3, "举报", R.drawable.ic_report))

        }
        val x = isPos[0] + CommonUtils.dipToPixels(c, 35F)
        val y = isPos[1] + CommonUtils.dipToPixels(c, 25F)
        BubbleMenu.show((c as AppCompatActivity).supportFragmentManager, items, x, y) {
            when (it) {
                0 -> {
                    // Only a true answer from the dialog deletes.
                    DialogUtils.showAlertDialog(c, "确定要删除吗", null, "确定", "取消") {
                        if (it == true) {
                            deleteItem(position)
                        }
                    }
                }
                1 -> {
                    // Following is handled by the host, which gets only the row position.
                    followClickListener?.invoke(position)
                }
                2 -> {
                    // collected was read when the menu opened, so the action matches the label the
                    // user saw.
                    if (collected) {
                        cancelCollect(holder, position)
                    } else {
                        collect(holder, position)
                    }
                }
                3 -> {
                    val intent = Intent(c, ReportActivity::class.java)
                    val itemId = getItemId(position)
                    // The kind sent with the report is the wrapper's type for -1 and 2, and
                    // dataType itself otherwise.
                    val itemType = if (dataType == -1 || dataType == 2) {
                        (content as Zans).type
                    } else {
                        dataType
                    }
                    val title = result.title
                    val text = result.content
                    // The cover falls back to an empty string and the image count to 0 when there
                    // are no thumbnails; the time follows the same zanmsg-or-article rule as the
                    // URLs.
                    val cover = result.image_thumbs?.firstOrNull() ?: ""
                    val imageCount = result.image_thumbs?.size ?: 0
                    val avatar = result.author.avatar
                    val time = if ((content is Zans && content.type == HomeType.ZANMSG.type) || dataType == 0) result.created_at else result.published_at
                    val nickname = result.author.nickname
                    intent.putExtra("payload", ReportCreate(itemId, itemType, false, false, title, text, cover, imageCount, avatar, time, nickname))
                    c.startActivity(intent)
                }
            }
        }
    }

    /**
     * Partial bind for the 'like' payload: the same icon and count line as the full bind, and
     * nothing else.
     */
    private fun updateLikeView(holder: HomeViewHolder, position: Int) {
        val content = data[position]
        val result = if (dataType == -1 || dataType == 2) {
            (content as Zans).origin
        } else {
            content as ZansOrigin
        }

        holder.likeButton.setImageBitmap(BitmapFactory.decodeResource(holder.itemView.resources, if (result.like) R.drawable.red_firework else R.drawable.white_firework))
        holder.statusTip.text = "${result.likes}赞 · ${result.comments}评 · ${result.reposts}转"
    }

    /**
     * Partial bind for the count payloads: only the likes, comments and reposts line is rewritten,
     * including for 'collect'.
     */
    private fun bindCounts(holder: HomeViewHolder, position: Int) {
        val content = data[position]
        val result = if (dataType == -1 || dataType == 2) {
            (content as Zans).origin
        } else {
            content as ZansOrigin
        }
        holder.statusTip.text = "${result.likes}赞 · ${result.comments}评 · ${result.reposts}转"
    }

    /**
     * Applies a count change from elsewhere to every matching row, then redraws everything. A Zans
     * matches when its type equals the resolved kind and its inner id equals id. A Zans whose
     * preview has a matching source type and id gets the preview count. A ZansOrigin matches on id
     * alone. Only the main Zans post also gets the like flag. Example: updateCount(7, "12", 995,
     * "like", true) sets likes "12" and like true on zanmsg rows with origin id 7.
     */
    fun updateCount(id: Long, count: String, type: Int, option: String, like: Boolean = false) {
        for (item in data) {
            // 995 表示赞赞动态，其余按文章处理
            val homeType = if (type == 995) HomeType.ZANMSG else HomeType.ARTICLE
            if (item is Zans && item.type == homeType.type && item.origin.id == id) {
                when (option) {
                    "repost" -> {
                        item.origin.reposts = count
                    }
                    "like" -> {
                        item.origin.likes = count
                        item.origin.like = like
                    }
                    "comment" -> {
                        item.origin.comments = count
                    }
                }
            }
            // The preview match compares the repost's source_type with the HomeType value; a
            // missing preview id reads as 0.
            if (item is Zans && item.origin.repost_overview?.source_type == homeType.type) {
                if ((item.origin.repost_overview?.id ?: 0L) == id) {
                    when (option) {
                        "repost" -> {
                            item.origin.repost_overview?.reposts = count
                        }
                        "like" -> {
                            item.origin.repost_overview?.likes = count
                        }
                        "comment" -> {
                            item.origin.repost_overview?.comments = count
                        }
                    }
                }
            }
            if (item is ZansOrigin) {
                if (item.id == id) {
                    when (option) {
                        "repost" -> {
                            item.reposts = count
                        }
                        "like" -> {
                            item.likes = count
                        }
                        "comment" -> {
                            item.comments = count
                        }
                    }
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Sets one user's following flag across the feed. It first collects the rows where that user
     * wrote either the post or its repost preview, then updates each matching author and notifies
     * that row, and finally refreshes the whole list.
     */
    fun setAuthorFollowing(userId: Long, following: Boolean) {
        val update = ArrayList<Any>()
        for (item in data) {
            val origin = if (dataType == -1 || dataType == 2) (item as Zans).origin else item as ZansOrigin
            if (origin.repost_overview?.author?.user_id == userId || origin.author.user_id == userId) {
                update.add(item)
            }
        }
        for (item in update) {
            val origin = if (dataType == -1 || dataType == 2) (item as Zans).origin else item as ZansOrigin
            origin.repost_overview?.let {
                if (it.author?.user_id == userId)
                    // Non-null here because its user_id just matched.
                    it.author!!.following = following
            }
            if (origin.author.user_id == userId) {
                origin.author.following = following
            }
            notifyItemChanged(data.indexOf(item))
        }
        notifyDataSetChanged()
    }

    /**
     * The two view types only need to differ; onCreateViewHolder treats anything except
     * VIEW_TYPE_ITEM as the footer.
     */
    companion object {
        private const val VIEW_TYPE_ITEM = 21
        private const val VIEW_TYPE_FOOT = 20
    }

    /**
     * Looks up every item_zanmsg view once per inflated row, so binds reuse the references.
     * articleGroup, rePostGroup and reArticleGroup are ConstraintLayout Groups: their visibility
     * shows or hides all referenced views together, and their referencedIds drive the preview
     * click wiring.
     */
    class HomeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val avatar3: ImageView
        val nickname3: TextView
        val time: TextView
        val menuButton: ImageView
        val zanmsgContent: TextView
        val readAll: TextView
        val zanmsgImages: MyImageGridView
        val articleGroup: Group
        val articleTitle: TextView
        val articleContent: TextView
        val articleCover: ImageView
        val zanmsgLine: View
        val likeButton: ImageView
        val commentButton: ImageView
        val shareButton: ImageView
        val statusTip: TextView

        /**
         * Nested list for inline comments; it gets a new adapter on each bind.
         */
        val commentList: RecyclerView
        val rePostGroup: Group
        val reArticleCover: ImageView
        val rePostContent: TextView
        val rePostImages: MyImageGridView
        val rePostStatusTip: TextView

        val reArticleGroup: Group
        val reArticleTitle: TextView
        val reArticleContent: TextView
        val reArticleStatusTip: TextView

        init {
            this.avatar3 = itemView.findViewById(R.id.adapter_home_avatar)
            this.nickname3 = itemView.findViewById(R.id.adapter_home_nickname)
            this.time = itemView.findViewById(R.id.adapter_home_time)
            this.menuButton = itemView.findViewById(R.id.adapter_home_menu_btn)
            this.zanmsgContent = itemView.findViewById(R.id.home_zanmsg_content)
            this.readAll = itemView.findViewById(R.id.home_zanmsg_read_all)
            this.zanmsgImages = itemView.findViewById(R.id.home_zanmsg_images)
            this.articleGroup = itemView.findViewById(R.id.home_article_group)
            this.articleTitle = itemView.findViewById(R.id.home_article_title)
            this.articleContent = itemView.findViewById(R.id.home_article_content)
            this.articleCover = itemView.findViewById(R.id.home_article_cover)

            this.zanmsgLine = itemView.findViewById(R.id.home_zanmsg_line)
            this.likeButton = itemView.findViewById(R.id.home_zanmsg_like)
            this.commentButton = itemView.findViewById(R.id.home_zanmsg_comment)
            this.shareButton = itemView.findViewById(R.id.home_zanmsg_share)
            this.statusTip = itemView.findViewById(R.id.home_zanmsg_status_tip)

            this.commentList = itemView.findViewById(R.id.home_zanmsg_comment_list)
            this.rePostGroup = itemView.findViewById(R.id.home_zanmsg_re_post_group)
            this.rePostContent = itemView.findViewById(R.id.home_zanmsg_re_post_content)
            this.rePostImages = itemView.findViewById(R.id.home_zanmsg_re_post_images)
            this.rePostStatusTip = itemView.findViewById(R.id.home_zanmsg_re_post_status_tip)

            this.reArticleCover = itemView.findViewById(R.id.home_zanmsg_re_article_cover)
            this.reArticleGroup = itemView.findViewById(R.id.home_zanmsg_re_article_group)
            this.reArticleTitle = itemView.findViewById(R.id.home_zanmsg_re_article_title)
            this.reArticleContent = itemView.findViewById(R.id.home_zanmsg_re_article_content)
            this.reArticleStatusTip = itemView.findViewById(R.id.home_zanmsg_re_article_status_tip)
        }
    }

}
