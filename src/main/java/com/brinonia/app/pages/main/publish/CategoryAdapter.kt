/*
 * Shows article categories as tappable labels and tracks one selected position. Binding draws the
 * item at selectedPos as highlighted and every other item in gray. A tap stores the tapped
 * position and rebinds all items, and setCategories swaps in a new list while keeping the
 * selection in range. The owner reads the chosen category's id through getSelectedId.
 */
package com.brinonia.app.pages.main.publish

import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.ArticleCategory

class CategoryAdapter(data: ArrayList<ArticleCategory>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class CategoryViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val nameTV: TextView = view.findViewById(R.id.publish_category_item_name)
    }

    /**
     * Starts at 0, so the first category is selected without a tap. It is reset to 0 only when the
     * replacing list is too short to hold it.
     */
    private var selectedPos: Int = 0
    private var categories: ArrayList<ArticleCategory> = data

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.zan_item_publish_category, parent, false
        ) as ViewGroup
        return CategoryViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates CategoryViewHolder.
        holder as CategoryViewHolder
        holder.nameTV.text = categories[position].board_name
        // Both branches set color and background because holders are recycled; without this, a
        // view once drawn as selected would keep that look at another position.
        if (position == selectedPos) {
            holder.nameTV.setTextColor(
                ResourcesCompat.getColor(
                    holder.itemView.resources,
                    R.color.colorPrimary,
                    null
                )
            )
            holder.nameTV.background = ContextCompat.getDrawable(
                holder.itemView.context,
                R.drawable.ic_zan_category_bg
            )
        } else {
            holder.nameTV.setTextColor(
                ResourcesCompat.getColor(
                    holder.itemView.resources,
                    R.color.text_light_gray,
                    null
                )
            )
            holder.nameTV.background = ContextCompat.getDrawable(
                holder.itemView.context,
                R.drawable.ic_zan_category_bg_gray
            )
        }
        holder.nameTV.setOnClickListener { v ->
            selectedPos = holder.adapterPosition
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    fun setCategories(newData: ArrayList<ArticleCategory>) {
        this.categories = newData
        // For example, with item 5 selected, a new list of 3 items resets the selection to 0,
        // while a list of 6 items keeps item 5.
        if (selectedPos >= newData.size) selectedPos = 0
        notifyDataSetChanged()
    }

    fun getSelectedId(): Int {
        // Requires a non-empty list: with no categories loaded, get throws for index 0.
        return this.categories.get(selectedPos).id
    }
}
