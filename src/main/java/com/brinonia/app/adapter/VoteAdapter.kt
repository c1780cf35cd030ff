/*
 * Lists a user's votes followed by a single footer row. getItemViewType marks the slot at
 * votes.size as the footer (type 20) and every other slot as a vote row (type 21).
 * onCreateViewHolder and onBindViewHolder branch on those same two numbers. setVotes replaces the
 * list, appendVotes grows it, and getLastId gives the id of the last held vote or 0. Row taps
 * report the vote's article id and status to the listener from setOnVoteClick.
 */
package com.brinonia.app.adapter

import android.graphics.BitmapFactory
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.UserVote
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.ImageUtils

class VoteAdapter(_list: ArrayList<UserVote>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    private var onVoteClick: ((id: Long, status: Int) -> Unit)? = null
    private var votes = _list

    class VoteViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val cover : ImageView = view.findViewById(R.id.adapter_user_vote_cover)
        val title3 : TextView = view.findViewById(R.id.adapter_user_vote_title)
        val time : TextView = view.findViewById(R.id.adapter_user_vote_time)
        val status2 : TextView = view.findViewById(R.id.adapter_user_vote_status)
        val type : ImageView = view.findViewById(R.id.adapter_user_vote_type)
    }
    override fun getItemCount(): Int {
        // The extra slot is the footer, so with 0 votes the count is 1 and only the footer shows.
        return votes.size+1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            21-> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_vote_list_1, parent, false) as ViewGroup
                VoteViewHolder(view)
            }
            else->{
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_recycler_view_pager_end, parent, false) as ViewGroup
                CommonUtils.PagerViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType){
            21->{
                holder as VoteViewHolder
                holder.title3.text = votes[position].title
                holder.time.text = CommonUtils.formatRelativeTime(votes[position].created_at)
                ImageUtils.loadImage(holder.itemView.context,holder.cover, votes[position].image_thumbs[0])
                // Statuses 1, 3 and 4 show the board name, 0 and 2 show fixed text, and any other
                // value shows an empty string.
                holder.status2.text =  when(votes[position].status){
                    0 -> "投票中..."
                    1 -> votes[position].board_name
                    2 -> "已删除"
                    3 -> votes[position].board_name
                    4 -> votes[position].board_name
                    else -> ""
                }
                // Only status 0 gets the warning color. Every other status, including unknown
                // ones, is set back to the secondary color so a recycled row does not keep the
                // warning color.
                if (votes[position].status == 0){
                    holder.status2.setTextColor(ResourcesCompat.getColor(holder.itemView.resources, R.color.warningText, null))
                }else{
                    holder.status2.setTextColor(ResourcesCompat.getColor(holder.itemView.resources, R.color.secondary, null))
                }
                // For vote_type 0 the contest-success icon shows while status is 0 or 1. For any
                // other vote_type only status 1 counts as success, so vote_type 2 with status 0
                // shows the assign-fail icon.
                when(votes[position].vote_type){
                    0 -> {
                        if (votes[position].status == 1 || votes[position].status == 0){
                            holder.type.setImageBitmap(BitmapFactory.decodeResource(holder.itemView.resources,R.drawable.ic_board_contest_success))
                        }else{
                            holder.type.setImageBitmap(BitmapFactory.decodeResource(holder.itemView.resources,R.drawable.ic_board_contest_fail))
                        }
                    }
                    else -> {
                        if (votes[position].status == 1){
                            holder.type.setImageBitmap(BitmapFactory.decodeResource(holder.itemView.resources,R.drawable.ic_board_assign_success))
                        }else{
                            holder.type.setImageBitmap(BitmapFactory.decodeResource(holder.itemView.resources,R.drawable.ic_board_assign_fail))
                        }
                    }
                }
                // Looks the vote up by adapterPosition at tap time rather than by the bound
                // position, so the reported article id and status follow the row after inserts
                // above it.
                holder.itemView.setOnClickListener {
                    onVoteClick?.invoke(votes[holder.adapterPosition].article_id,votes[holder.adapterPosition].status)
                }
            }
            20->{
                holder as CommonUtils.PagerViewHolder
                holder.textView.text = if (votes.isEmpty()) "— 这里空空如也 —" else "— 已经到达底线 —"
            }
        }
    }
    fun setOnVoteClick(listener: ((id: Long, status: Int) -> Unit)?){
        onVoteClick = listener
    }

    override fun getItemId(position: Int): Long {
        return votes[position].id
    }
    override fun getItemViewType(position: Int): Int {
        return if (position == votes.size) 20 else 21
    }

    fun setVotes(list: ArrayList<UserVote>){
        // Keeps the caller's list object, so a later appendVotes adds into that same list.
        votes = list
        this.notifyDataSetChanged()
    }
    /**
     * Appends to the held list; e.g. 10 votes plus 5 inserts rows 10 to 14 and pushes the footer
     * from 10 to 15, where it is rebound, since its text depends on whether the list is empty.
     */
    fun appendVotes(list: ArrayList<UserVote>){
        val oriSize = votes.size
        votes.addAll(list)
        this.notifyItemRangeInserted(oriSize,list.size)
        this.notifyItemChanged(votes.size)
    }
    /**
     * Returns 0 for an empty list and otherwise the id of the final vote; ids 12, 9 and 5 give 5.
     */
    fun getLastId():Long{
        return if (votes.isEmpty()){
            0
        }else{
            votes.last().id
        }
    }
}
