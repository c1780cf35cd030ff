/*
 * Shows article rows, followed by an optional footer row, in a RecyclerView. getItemViewType marks
 * the slot just past the last article as the footer (type 20) and every other slot as an article
 * (type 21), and getItemCount adds that slot only when showFooter is true. Binding fills each
 * article row from a ZansOrigin, using defaultAuthor when the article has no author of its own. It
 * also wires each row's clicks to the item callback, the author page and a bubble menu.
 * replaceData swaps the list and the default author, while appendData grows the current list in
 * place.
 */
package com.brinonia.app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.components.BubbleMenu
import com.brinonia.app.models.AuthorInfo
import com.brinonia.app.models.ZansOrigin
import com.brinonia.app.pages.author.AuthorActivity
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.brinonia.app.util.PrefsStore
import java.util.ArrayList

/**
 * defaultAuthor supplies the avatar and nickname for articles whose author is null, and it also
 * counts as the owner when the menu entries are chosen.
 */
class ArticleAdapter(private var items: ArrayList<ZansOrigin>, private var showFooter: Boolean = true, private var defaultAuthor: AuthorInfo? = null):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the article id rather than the position; while it is null, row clicks do nothing.
     */
    private var onItemClick: ((Long) -> Unit)? = null
    /**
     * Invoked with the adapter position and the menu view's screen coordinates.
     */
    private var onMenuClick: ((position: Int, location: IntArray) -> Unit)? = null
    /**
     * Signed-in user id used to pick the menu entries; it stays 0 until a bind finds a stored
     * value other than -1.
     */
    private var currentUserId: Long = 0L

    // View type 20 is the footer, 21 is an article
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            21 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_article, parent, false) as ViewGroup
                ArticleHolder(view)
            }
            else -> {
                // Any other view type, which getItemViewType only produces as 20, gets the footer
                // layout.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_page, parent, false) as ViewGroup
                CommonUtils.PagerViewHolder(view)
            }
        }
    }

    /**
     * A null id (the article has no author of its own) or -1 is ignored, so nothing opens.
     */
    private fun navigateToAuthor(context: Context, id: Long?) {
        if (id == null || id == -1L)
            return
        context.startActivity(Intent(context, AuthorActivity::class.java).apply {
            putExtra("userId", id)
        })
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val activity = holder.itemView.context
        // currentUserId is only overwritten when the stored value is not -1, so an earlier value
        // survives a -1 result.
        if (PrefsStore.getLong2(activity, "self_id") != -1L)
            currentUserId = PrefsStore.getLong2(activity, "self_id")
        when(holder.itemViewType) {
            // The footer text depends only on whether the list is empty, so the footer must be
            // rebound whenever the list changes size.
            20 -> {
                (holder as CommonUtils.PagerViewHolder).textView.text = when (items.size == 0) {
                    true -> "— 这里空空如也 —"
                    else -> "— 已经到达底线 —"
                }
            }
            21 -> {
                val article = items[position]
                (holder as ArticleHolder).run {
                    // The fallback applies to display only; the avatar and nickname click
                    // listeners below still pass article.author's id.
                    val author = article.author ?: defaultAuthor
                    ImageUtils.loadImage(holder.itemView.context, avatarView, author?.avatar, -1)
                    nicknameView.text = author?.nickname
                    titleView.text = article.title
                    // Removes every run of newlines so the excerpt reads as one line, then adds an
                    // ellipsis; for example "a\n\nb" becomes "ab...".
                    contentView.text = "${article.content.replace(Regex("[\\n]+"), "")}..."
                    // Up to three thumbnails are loaded, one per cover slot, and a slot with no
                    // thumbnail is given null.
                    if (article.image_thumbs.size > 0) {
                        ImageUtils.loadImage(holder.itemView.context.applicationContext, cover1View, if (article.image_thumbs.size < 1) null else article.image_thumbs[0], 10)
                        ImageUtils.loadImage(holder.itemView.context.applicationContext, cover2View, if (article.image_thumbs.size < 2) null else article.image_thumbs[1], 10)
                        ImageUtils.loadImage(holder.itemView.context.applicationContext, cover3View, if (article.image_thumbs.size < 3) null else article.image_thumbs[2], 10)
                    }

                    // Visibility is reset on every bind because recycled holders may still show
                    // covers from another article. For example, two thumbnails leave cover1 and
                    // cover2 visible and cover3 gone.
                    cover1View.visibility = if (article.image_thumbs.size < 1) View.GONE else View.VISIBLE
                    cover2View.visibility = if (article.image_thumbs.size < 2) View.GONE else View.VISIBLE
                    cover3View.visibility = if (article.image_thumbs.size < 3) View.GONE else View.VISIBLE

                    likeView.text = article.likes
                    commentView.text = article.comments
                    repostView.text = article.reposts

                    // The like icon is the highlighted or the grey drawable depending on
                    // article.like, and it is drawn to the left of the count.
                    ContextCompat.getDrawable(holder.itemView.context, if (article.like) R.drawable.ic_thumbs_up else R.drawable.ic_thumbs_grey).also {
                        likeView.setCompoundDrawablesWithIntrinsicBounds(it, null, null, null)
                    }


                    avatarView.setOnClickListener {
                        navigateToAuthor(holder.itemView.context, article.author?.user_id)
                    }
                    nicknameView.setOnClickListener {
                        navigateToAuthor(holder.itemView.context, article.author?.user_id)
                    }
                    CommonUtils.formatRelativeTime(if (article.published_at != 0L) article.published_at else article.created_at)
                    // Uses published_at when it is positive, otherwise created_at.
                    timeView.text = "发表于 ${CommonUtils.formatRelativeTime(if (article.published_at > 0) article.published_at else article.created_at)}"
                    val parent = timeView.parent as ViewGroup

                    // The container of the time line is made visible on every bind.
                    parent.visibility = View.VISIBLE

                    // Reads adapterPosition at click time, so the id matches the row's current
                    // place after inserts.
                    holder.itemView.setOnClickListener {
                        onItemClick?.invoke(items[adapterPosition].id)
                    }

                    menuView.setOnClickListener {
                        val location = intArrayOf(0, 0)
                        it.getLocationOnScreen(location)
                        val article = items[position]
                        // When the article's own author or defaultAuthor matches currentUserId,
                        // the menu offers two entries; otherwise it also offers entry 3, which
                        // hides the author.
                        val menuItems = if ((article.author != null && article.author!!.user_id == currentUserId) || (defaultAuthor != null && defaultAuthor!!.user_id == currentUserId)) arrayOf(
                            BubbleMenu.Selection(0, "不感兴趣", R.drawable.ic_thumb_down),
                            BubbleMenu.Selection(1, "内容质量不佳", R.drawable.ic_bubble_feedback))
                        else arrayOf(
                            BubbleMenu.Selection(0, "不感兴趣", R.drawable.ic_thumb_down),
                            BubbleMenu.Selection(1, "内容质量不佳", R.drawable.ic_bubble_feedback),
                            BubbleMenu.Selection(3, "屏蔽作者", R.drawable.ic_hide)
                        )

                        // The menu is placed just below the tapped view, using its screen x and
                        // its y plus its height. The cast requires the row's context to be an
                        // AppCompatActivity, and any selection shows the same toast.
                        BubbleMenu.show((holder.itemView.context as AppCompatActivity).supportFragmentManager, menuItems, location[0], location[1] + it.height) {
                            DialogUtils.showToast(holder.itemView.context, "敬请期待")
                        }
                        // Fires as soon as the menu is shown, not after the user picks an entry.
                        onMenuClick?.invoke(adapterPosition, location)
                    }
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The footer occupies index items.size; when showFooter is false, getItemCount never
        // reaches that index, so every row is an article.
        return if (position == items.size) 20 else 21
    }
    override fun getItemCount(): Int = if (showFooter) items.size + 1 else items.size

    /**
     * Ids are the positions themselves, so an id does not follow its article when rows shift.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    fun setOnItemClickListener(call: (id: Long) -> Unit) {
        onItemClick = call
    }

    /**
     * Replaces the list and the default author together, then rebinds every row, including the
     * footer.
     */
    fun replaceData(items: ArrayList<ZansOrigin>, originAuthor: AuthorInfo? = null) {
        this.defaultAuthor = originAuthor
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Appends into the current list instance, which may be the caller's list. Notifying from the
     * old size keeps existing rows and moves the footer down, where it is rebound for its text.
     */
    fun appendData(data: ArrayList<ZansOrigin>) {
        val startAt = items.size
        items.addAll(data)
        notifyItemRangeInserted(startAt, data.size)
        // After addAll, items.size is the footer's new index; for example, 5 items plus 3 inserts
        // rows 5 to 7 and rebinds the footer at 8.
        if (showFooter) notifyItemChanged(items.size)
    }

    /**
     * Looks up each child view once, when the holder is created, so every later bind reuses these
     * references.
     */
    class ArticleHolder(view: ViewGroup): RecyclerView.ViewHolder(view) {
        val avatarView: ImageView = view.findViewById(R.id.adapter_article_author_avatar)
        val nicknameView: TextView = view.findViewById(R.id.adapter_article_author_nickname)
        val menuView: ImageView = view.findViewById(R.id.adapter_article_menu)
        val titleView: TextView = view.findViewById(R.id.adapter_article_title)
        val contentView: TextView = view.findViewById(R.id.adapter_article_content)
        val cover1View: ImageView = view.findViewById(R.id.adapter_article_covers1)
        val cover2View: ImageView = view.findViewById(R.id.adapter_article_covers2)
        val cover3View: ImageView = view.findViewById(R.id.adapter_article_covers3)
        val likeView: TextView = view.findViewById(R.id.adapter_article_like)
        val commentView: TextView = view.findViewById(R.id.adapter_article_comment)
        val repostView: TextView = view.findViewById(R.id.adapter_article_repost)
        val timeView: TextView = view.findViewById(R.id.adapter_article_time)
    }
}
