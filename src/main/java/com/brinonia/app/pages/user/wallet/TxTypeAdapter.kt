/*
 * Shows a row of text labels in which the one at selectedPosition gets the filled primary style
 * and every other label gets the outlined, lighter style. A tap only reports its position to the
 * listener set through setOnItemClickListener. The adapter never moves the highlight itself, so
 * the caller must pass the new position to updateData, which rebinds every row.
 */
package com.brinonia.app.pages.user.wallet

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.R

class TxTypeAdapter(data: ArrayList<String>, selectedPosition: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var onItemClick: ((Int) -> Unit)? = null

    private var items = data
    private var selectedPosition = selectedPosition

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return TxTypeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.fragment_tx_type_item, parent, false) as ViewGroup)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as TxTypeViewHolder).titleText.setText(items[position])
        // Each bind sets both the background and the text colour in both branches, so a recycled
        // view never keeps the highlighted look from an earlier position.
        if (position == selectedPosition) {
            holder.titleText.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.shape_button_primary)
            holder.titleText.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorPrimary))
        } else {
            holder.titleText.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.shape_button_primary_out)
            holder.titleText.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorPrimaryLight))
        }

        holder.titleText.setOnClickListener { onItemClick?.invoke(position) }
    }

    class TxTypeViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        private val rootView = view

        val titleText: TextView
        
        init {
            titleText = view.findViewById(R.id.adapter_wallet_tx_type_item)
        }
    }

    /**
     * Replaces the list reference and the selection together, then redraws every row, because a
     * change of selection affects two rows at once.
     */
    fun updateData(list: ArrayList<String>, selectedPosition: Int) {
        items = list
        this.selectedPosition = selectedPosition
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: ((Int) -> Unit)?) {
        onItemClick = listener
    }
}
