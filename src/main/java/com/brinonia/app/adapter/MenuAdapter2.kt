/*
 * Renders a menu in which each MenuNewModel becomes either a section heading or a clickable row. A
 * row has a label, an optional leading icon, content, a colored tip, a divider and an arrow. The
 * model's title picks the form: a non-empty title shows only the heading, and an empty one shows
 * only the row box. Row taps report the model's id, not its position, to the listener from
 * setOnItemClick. setItems swaps the whole list, and updateTip edits one model in place and
 * rebinds just that row.
 */
package com.brinonia.app.adapter

import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.MenuNewModel

// The second constructor parameter is accepted but not used.
class MenuAdapter2(_data: ArrayList<MenuNewModel>, type: Int = 0) : RecyclerView.Adapter<MenuAdapter2.MenuViewHolder>(){

    private var onItemClick: ((Int) -> Unit)? = null
    private var items = _data
    class MenuViewHolder(listView: ViewGroup) : RecyclerView.ViewHolder(listView){
        val title2 : TextView = listView.findViewById(R.id.adapter_menu_title)
        val itemBox : ConstraintLayout = listView.findViewById(R.id.adapter_menu_item_box)
        val label2 : TextView = listView.findViewById(R.id.adapter_menu_label)
        val content2 : TextView = listView.findViewById(R.id.adapter_menu_content)
        val tip2 : TextView = listView.findViewById(R.id.adapter_menu_tip)
        val arrow : ImageView = listView.findViewById(R.id.adapter_menu_arrow)
        val line : View = listView.findViewById(R.id.adapter_menu_line)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_menu_2,parent,false) as ViewGroup
        return MenuViewHolder(view)
    }

    fun setOnItemClick(listener: ((Int) -> Unit)?){
        onItemClick = listener
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        // Both branches set both visibilities because holders are recycled, so a row reused from a
        // heading would otherwise keep its box hidden.
        if (items[position].title.isNotEmpty()){
            holder.itemBox.visibility = View.GONE
            holder.title2.visibility = View.VISIBLE
            holder.title2.text = items[position].title
        }else{
            holder.itemBox.visibility = View.VISIBLE
            holder.title2.visibility = View.GONE
            holder.label2.text = items[position].label
            if (items[position].icon != null){
                holder.label2.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(holder.itemView.context,items[position].icon!!),null,null,null)
            }else{
                // Clears any icon left over from a recycled row when this model has none.
                holder.label2.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null)
            }
            holder.content2.text = items[position].content
            holder.tip2.text = items[position].tip
            if (items[position].tipColor != null){
                holder.tip2.setTextColor(ResourcesCompat.getColor(holder.itemView.context.resources, items[position].tipColor!!, null))
            }else{
                // Falls back to the tertiary color so that a custom tip color from an earlier
                // binding does not persist on a reused holder.
                holder.tip2.setTextColor(ResourcesCompat.getColor(holder.itemView.context.resources, R.color.tertiary, null))
            }
            holder.line.visibility = if(items[position].lineShow) View.VISIBLE else View.GONE
            holder.arrow.visibility = if(items[position].arrowShow) View.VISIBLE else View.GONE
        }
        // Reads the position at tap time through adapterPosition, so the reported id belongs to
        // the model now in this slot even after the list has shifted.
        holder.itemBox.setOnClickListener {
            onItemClick?.invoke(items[holder.adapterPosition].id)
        }
    }
    fun setItems(list: ArrayList<MenuNewModel>){
        items = list
        this.notifyDataSetChanged()
    }
    /**
     * position indexes the current list, and tipColor is a color resource id that ResourcesCompat
     * resolves during binding.
     */
    fun updateTip(position: Int, tip: String, tipColor: Int){
        items[position].tip = tip
        items[position].tipColor = tipColor
        this.notifyItemChanged(position)
    }

    override fun getItemId(position: Int): Long {
        return items[position].id.toLong()
    }
}
