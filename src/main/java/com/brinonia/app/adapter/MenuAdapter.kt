/*
 * Shows MenuModel rows in a RecyclerView, each with an optional icon, up to three text lines, a
 * count badge and a divider line. style decides where each divider starts, the last row has no
 * divider, and rows flagged spit get an extra top margin. Clicks report the MenuModel id, not the
 * position, through the callback given to setOnItemClickListener. setItems replaces the whole list
 * and rebinds every row.
 */
package com.brinonia.app.adapter

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.MenuModel
import com.brinonia.app.util.CommonUtils
import java.util.ArrayList

class MenuAdapter(private var items: ArrayList<MenuModel>, private var style: Int = 0) : RecyclerView.Adapter<MenuAdapter.MenuHolder>() {

    private var onItemClick: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_menu, parent, false) as ViewGroup
        return MenuHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        // Views are looked up on every bind because MenuHolder keeps no references to them.
        val img = holder.itemView.findViewById<ImageView>(R.id.imgIcon)
        val txtFirst = holder.itemView.findViewById<TextView>(R.id.txtFirst)
        val txtSecond = holder.itemView.findViewById<TextView>(R.id.txtSecond)
        val txtThird = holder.itemView.findViewById<TextView>(R.id.txtThird)
        val txtDots = holder.itemView.findViewById<TextView>(R.id.txtDots)
        val line = holder.itemView.findViewById<View>(R.id.line)

        txtFirst.text = items[position].first
        if (items[position].notification > 0) {
            // The badge is capped: 5 shows "5" and 150 shows "99+", while zero or less hides it.
            txtDots.text = if (items[position].notification > 99) "99+" else items[position].notification.toString()
            txtDots.visibility = View.VISIBLE
        }
        else txtDots.visibility = View.GONE

        // An empty second or third text hides that line, so the row shrinks rather than leaving a
        // blank gap.
        if (items[position].second.isNotEmpty()) {
            txtSecond.text = items[position].second
            txtSecond.visibility = View.VISIBLE
        }
        else txtSecond.visibility = View.GONE

        if (items[position].third.isNotEmpty()) {
            txtThird.text = items[position].third
            txtThird.visibility = View.VISIBLE
        }
        else txtThird.visibility = View.GONE


        // icon is a nullable resource id, and the next check hides the image when it is null.
        items[position].icon?.also {
            img.setImageResource(it) ; img.visibility = View.VISIBLE
        }
        if (items[position].icon == null) img.visibility = View.GONE

        val llp = line.layoutParams as ConstraintLayout.LayoutParams

        // Style 1 anchors the divider to the title text, otherwise to the guideline
        if (style == 1)
            llp.startToStart = R.id.txtFirst
        else llp.startToStart = R.id.guideline
        line.layoutParams = llp

        // Only the last row hides its divider.
        line.visibility = if (itemCount - 1 == position) View.GONE else View.VISIBLE

        val rvlp = holder.itemView.layoutParams as RecyclerView.LayoutParams
        // Rows flagged spit get a 12dp top margin, and all others are reset to 0 because holders
        // are reused.
        rvlp.topMargin = if (items[position].spit) CommonUtils.dpToPx(12) else 0
        holder.itemView.layoutParams = rvlp
        holder.itemView.setOnClickListener {
            // holder.adapterPosition is read at click time, so the id matches the row's current
            // place.
            onItemClick?.invoke(items[holder.adapterPosition].id)
        }
    }

    /**
     * Row ids come from MenuModel.id rather than from the position.
     */
    override fun getItemId(position: Int): Long = items[position].id.toLong()

    class MenuHolder(listView: ViewGroup) : RecyclerView.ViewHolder(listView)

    fun setOnItemClickListener(call: (id: Int) -> Unit) {
        onItemClick = call
    }

    fun setItems(newItems: ArrayList<MenuModel>) {
        items = newItems
        notifyDataSetChanged()
    }
}
