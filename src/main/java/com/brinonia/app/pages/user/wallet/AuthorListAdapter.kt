/*
 * Shows a list of authors with one extra bottom row after the last author, whose text says either
 * that the list is empty or that the end was reached. getItemCount and getItemViewType reserve
 * that last position for the bottom row, and onCreateViewHolder and onBindViewHolder use the view
 * type to choose the layout and the binding. Callers fill the list with setItems or addItems and
 * get row taps through setItemClickListener.
 */
package com.brinonia.app.pages.user.wallet

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.AuthorInfo
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.ImageUtils

class AuthorListAdapter(_data:ArrayList<AuthorInfo>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This is the caller's list itself, not a copy, so addItems appends into whichever list the
     * constructor or setItems last received.
     */
    private var data = _data
    private var itemClickListener: ((Int) -> Unit)?=null
    public fun getItem(position: Int) = data[position]

    override fun getItemCount(): Int {
        // The extra slot is the bottom row, so an empty list still shows one row: 0 authors gives
        // a count of 1.
        return data.size+1
    }

    public fun addItems(list:ArrayList<AuthorInfo>){
        val start=data.size
        data.addAll(list)
        // Existing rows keep their positions and the bottom row moves down. For example, with 10
        // items and 5 added, positions 10 to 14 are inserted and the bottom row moves from 10 to
        // 15, where it is rebound, since its text depends on whether the list is empty.
        notifyItemRangeInserted(start, list.size)
        notifyItemChanged(data.size)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 20 comes from getItemViewType only for position == data.size, the bottom row.
        if(viewType==20) {
            val mainView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.adapter_bottom_pager, parent, false)
            return CommonUtils.PagerViewHolder(mainView as ViewGroup)
        }
        val mainView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_wallet_user, parent, false)
        return AuthorViewHolder(mainView as ViewGroup)
    }

    class AuthorViewHolder(private val view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val avatarView: ImageView = view.findViewById(R.id.adapter_wallet_user_avatar)
        val nicknameView: TextView = view.findViewById(R.id.adapter_wallet_user_nickname)
        val idView: TextView = view.findViewById(R.id.adapter_wallet_user_id)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType){
            21->{
                // Type 21 is only given to positions below data.size, so this index is always in
                // range.
                val item = data[position]
                val context = holder.itemView.context
                ImageUtils.loadImage(context, (holder as AuthorViewHolder).avatarView, item.avatar)
                holder.nicknameView.text = item.nickname
                holder.idView.text = item.user_id.toString()
                holder.itemView.setOnClickListener {
                    // The position is fixed when the row is bound and matches the index that
                    // getItem reads.
                    itemClickListener?.invoke(position)
                }
            }
            20->{
                (holder as CommonUtils.PagerViewHolder).run {
                    textView.text = if(data.size == 0) {
                        "- 这里空空如也 -"
                    } else "- 已经到达底线 -"
                }
            }else->{}
        }
    }

    public fun setItemClickListener(listener:((Int)->Unit)?){
        itemClickListener = listener
    }

    // 20: bottom pager row after the last item, 21: author row
    override fun getItemViewType(position: Int): Int {
        if(position==data.size)
            return 20
        return 21
    }

    /**
     * This swaps in the caller's list and redraws every row, including the bottom row's empty or
     * end text.
     */
    public fun setItems(list: ArrayList<AuthorInfo>){
        data = list
        notifyDataSetChanged()
    }
}
