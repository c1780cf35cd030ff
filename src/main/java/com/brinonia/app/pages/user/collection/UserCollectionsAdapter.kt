/*
 * Feeds a RecyclerView with a user's collection entries plus one trailing footer row, whose text
 * depends on whether the list is empty. Each entry is drawn as an article card, a plain zanmsg
 * card or a repost card, chosen from zanmsg_id and repost_overview. Row taps and collect-icon taps
 * hand the current adapter position to callbacks set by the host, which reads ids through
 * getCollectionId and getTargetId and reports results back through updateCollected or removeItem.
 * Paging goes through lastItemId, addItems and replaceItems, and each mutation sends the matching
 * notify call so the footer stays last.
 */
package com.brinonia.app.pages.user.collection

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.UserCollections
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.ImageUtils

class UserCollectionsAdapter(list: ArrayList<UserCollections>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Item rows need no cached views, because onBindViewHolder looks each view up on every bind.
     */
    class ItemHolder(view: ViewGroup) : RecyclerView.ViewHolder(view)

    /**
     * Id of the last loaded entry, or 0L when no entries are loaded.
     */
    val lastItemId: Long
        get() {
            return if (items.isEmpty()) 0L
            else items.last().id
        }
    /**
     * Holds the list passed in, or the one later given to replaceItems, without copying it, so
     * outside changes to that list reach this adapter without any notify call.
     */
    private var items: ArrayList<UserCollections> = list
    private var onItemClick: ((pos: Int) -> Unit)? = null
    private var onCollectClick: ((pos: Int, isCollected: Boolean) -> Unit)? = null

    fun setOnItemClickListener(fn: ((pos: Int) -> Unit)?) {
        onItemClick = fn
    }

    fun setOnCollectClickListener(fn: ((pos: Int, isCollected: Boolean) -> Unit)?) {
        onCollectClick = fn
    }

    fun getCollectionId(pos: Int): Long? {
        return items[pos].id
    }

    fun getStatus3(pos: Int): Int {
        return items[pos].status
    }

    fun removeItem(pos: Int) {
        items.removeAt(pos)
        notifyItemRemoved(pos)
        // Positions here are item positions. Once the last entry is removed, the footer moves to
        // position 0, so notifyItemChanged(0) rebinds it with the empty-list text.
        if (items.isEmpty()) notifyItemChanged(0)
    }

    /**
     * Picks the id of what the entry points at: a non-zero article_id comes first, then a non-zero
     * zanmsg_id, then 0 for a repost whose source_type is -1. Otherwise it returns the repost's
     * own id, which is null when repost_overview is null.
     */
    fun getTargetId(pos: Int): Long?  {
         return if (items[pos].article_id != 0L) {
            items[pos].article_id
        } else if (items[pos].zanmsg_id != 0L) {
            items[pos].zanmsg_id
        } else if (items[pos].repost_overview?.source_type == -1) {
            0
        } else {
            items[pos].repost_overview?.id
        }
    }

    /**
     * Adds one row for the footer, so an empty list still shows one row.
     */
    override fun getItemCount(): Int = items.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Type 20 gets the load-more footer layout; every other type gets the collection card.
            20 -> CommonUtils.PagerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.pager_load_more, parent, false) as ViewGroup)
            else -> ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_collections_item, parent, false) as ViewGroup)
        }
    }

    override fun getItemId(position: Int): Long  {
        return items[position].id
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            21 -> {
                val cover: ImageView = holder.itemView.findViewById(R.id.common_card_list_cover_image)
                val coverContainer: FrameLayout = holder.itemView.findViewById(R.id.common_card_list_cover_image_container)
                val title: TextView = holder.itemView.findViewById(R.id.common_card_list_title)
                val time: TextView = holder.itemView.findViewById(R.id.common_card_list_time)
                val collection: ImageView = holder.itemView.findViewById(R.id.common_card_list_collect)
                val tvContent: TextView = holder.itemView.findViewById(R.id.common_card_list_content)
                val tvRetContent: TextView = holder.itemView.findViewById(R.id.common_card_list_repost_content)
                val tvRetLabel: TextView = holder.itemView.findViewById(R.id.common_card_list_repost_label)
                val tvMulti = holder.itemView.findViewById<TextView>(R.id.common_card_multi_image)

                // Reset to 74x74dp on each bind, because a recycled holder may still carry the
                // 120x74dp size set for article covers further down.
                coverContainer.layoutParams = ConstraintLayout.LayoutParams(
                        CommonUtils.dpToPx(74),
                        CommonUtils.dpToPx(74)
                )

                // A non-zero zanmsg_id marks a zanmsg entry; any other entry is drawn as an
                // article with its title.
                if (items[position].zanmsg_id != 0L)  {
                    // A repost shows the entry's own content in tvContent and the reposted source
                    // in tvRetContent, and hides the title view.
                    if (items[holder.adapterPosition].repost_overview != null) {
                        tvRetContent.visibility = View.VISIBLE
                        tvContent.visibility = View.VISIBLE
                        tvRetLabel.visibility = View.VISIBLE
                        title.visibility = View.GONE
                        tvContent.text = items[holder.adapterPosition].content
                        tvMulti.visibility = View.GONE

                        when (items[holder.adapterPosition].repost_overview?.source_type) {
                            ZanmsgRepostSource.ARTICLE.type -> {
                                tvRetContent.text = items[holder.adapterPosition].repost_overview?.title
                                ImageUtils.loadImage(
                                        holder.itemView.context,
                                        cover,
                                        items[holder.adapterPosition].repost_overview?.image_thumbs?.firstOrNull())
                                coverContainer.visibility = View.VISIBLE
                            }
                            ZanmsgRepostSource.ZANMSG.type -> {
                                // For a reposted zanmsg, the first thumbnail is shown with a count
                                // of all thumbnails, e.g. three thumbs give "+3". With none, null
                                // is loaded into the cover and its container is hidden.
                                if (items[holder.adapterPosition].repost_overview?.image_thumbs != null && items[holder.adapterPosition].repost_overview?.image_thumbs!!.size > 0) {
                                    coverContainer.visibility = View.VISIBLE
                                    tvMulti.visibility = View.VISIBLE
                                    val thumbs = items[holder.adapterPosition].repost_overview?.image_thumbs
                                    ImageUtils.loadImage(
                                            holder.itemView.context,
                                            cover,
                                            thumbs!!.get(0))
                                    tvMulti.text = "+${thumbs.size}"
                                } else {
                                    tvMulti.visibility = View.GONE
                                    ImageUtils.loadImage(
                                            holder.itemView.context,
                                            cover,
                                            null)
                                    coverContainer.visibility = View.GONE
                                }
                                tvRetContent.text = items[holder.adapterPosition].repost_overview?.content
                            }
                            else -> {
                                // Any other source type shows no repost text and no cover.
                                tvRetContent.text = null
                                ImageUtils.loadImage(
                                        holder.itemView.context,
                                        cover,
                                        null)
                                coverContainer.visibility = View.GONE
                            }
                        }
                    } else {
                        coverContainer.visibility = View.GONE
                        tvRetContent.visibility = View.GONE
                        tvContent.visibility = View.GONE
                        tvRetLabel.visibility = View.GONE
                        title.visibility = View.VISIBLE
                        tvMulti.visibility = View.GONE

                        // A plain zanmsg shows its content in the title view, and shows a cover
                        // only when it has at least one thumbnail.
                        if (items[holder.adapterPosition].image_thumbs != null && items[holder.adapterPosition].image_thumbs?.isNotEmpty() as Boolean) {
                            coverContainer.visibility = View.VISIBLE
                            tvMulti.visibility = View.VISIBLE
                            ImageUtils.loadImage(
                                    holder.itemView.context,
                                    cover,
                                    items[holder.adapterPosition].image_thumbs!!.get(0))
                            tvMulti.text = "+${items[holder.adapterPosition].image_thumbs?.size}"
                        } else {
                            tvMulti.visibility = View.GONE
                        }

                        title.text = items[holder.adapterPosition].content

                    }
                } else {

                    tvRetContent.visibility = View.GONE
                    tvContent.visibility = View.GONE
                    tvRetLabel.visibility = View.GONE
                    title.visibility = View.VISIBLE
                    tvMulti.visibility = View.GONE

                    // Article covers are widened to 120x74dp; a null or empty thumbnail list hides
                    // the cover.
                    if (items[holder.adapterPosition].image_thumbs != null) {
                        if (items[holder.adapterPosition].image_thumbs!!.size > 0) {
                            coverContainer.visibility = View.VISIBLE
                            ImageUtils.loadImage(
                                    holder.itemView.context,
                                    cover,
                                    items[holder.adapterPosition].image_thumbs?.get(0))
                            coverContainer.layoutParams = ConstraintLayout.LayoutParams(
                                    CommonUtils.dpToPx(120),
                                    CommonUtils.dpToPx(74)
                            )

                        } else {
                            coverContainer.visibility = View.GONE
                        }
                    } else {
                        coverContainer.visibility = View.GONE
                    }

                    title.text = items[holder.adapterPosition].title
                }

                // The collect icon reflects the collected flag, which updateCollected changes.
                if (!items[holder.adapterPosition].collected) {
                    ImageUtils.loadImage(
                            holder.itemView.context,
                            collection,
                            R.drawable.ic_card_collect_m)
                } else {
                    ImageUtils.loadImage(
                            holder.itemView.context,
                            collection,
                            R.drawable.ic_card_collect_primary_m)

                }

                time.text = CommonUtils.formatRelativeTime(items[holder.adapterPosition].created_at)

                // adapterPosition is read when the tap happens, not at bind time, so it follows
                // later inserts and removals.
                holder.itemView.setOnClickListener {
                    onItemClick?.invoke(holder.adapterPosition)
                }

                collection.setOnClickListener {
                    // Passes the collected state as it stands before the tap; the icon only
                    // changes when updateCollected is called.
                    onCollectClick?.invoke(holder.adapterPosition, items[holder.adapterPosition].collected)
                }
            }
            // The footer shows one text when there are no entries and another once entries are
            // loaded.
            20 -> (holder as CommonUtils.PagerViewHolder).textView.text = if (items.isEmpty())
                "— 这里空空如也 —" else "— 已经到达底线 —"
        }
    }

    // 20 is the load-more footer after the last item, 21 a collection item.
    override fun getItemViewType(position: Int): Int {
        // With 3 entries, positions 0 to 2 are type 21, and position 3, equal to items.size, is
        // the footer.
        return if (position == items.size) 20 else 21
    }

    fun updateCollected(position: Int, isCollected: Boolean) {
        // Changes the entry in place and rebinds only that row.
        items[position].collected = isCollected
        notifyItemChanged(position)
    }

    fun addItems(list: ArrayList<UserCollections>) {
        // New entries are inserted from the old size onward, which pushes the footer down; e.g.
        // adding 5 entries to an empty list inserts positions 0 to 4.
        val oldItemCount = items.size
        items.addAll(list)
        notifyItemRangeInserted(oldItemCount, list.size)
        // When the list was empty, the footer still shows the empty text, so its new position,
        // items.size, is rebound.
        if (oldItemCount == 0) notifyItemChanged(items.size)
    }

    fun replaceItems(newData: ArrayList<UserCollections>) {
        // Adopts the new list as it is and redraws all rows, footer included.
        items = newData
        notifyDataSetChanged()
    }
}
