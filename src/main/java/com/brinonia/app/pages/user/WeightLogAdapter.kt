/*
 * Binds UserWeightLog entries as rows showing a number, a date and a horizontal bar, followed by
 * one footer row. getItemViewType marks the position equal to the list size as type 20, the
 * footer, and every other position as type 21. This is why getItemCount adds one and why
 * onCreateViewHolder picks the holder by type. Each bar's width is set as a percentage of its
 * background's width once that background has been laid out.
 */
package com.brinonia.app.pages.user

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.UserWeightLog
import com.brinonia.app.util.CommonUtils

class WeightLogAdapter(private var weightList: ArrayList<UserWeightLog>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder = WeightLogHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.rv_weight_log_item, parent, false) as ViewGroup
        )
        // The entry holder is inflated first and then replaced when the type is the footer.
        if (viewType == 20) {
            holder = CommonUtils.PagerViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.rv_pager_item, parent, false) as ViewGroup
            )
        }
        return holder
    }

    /**
     * Keeps the given list itself rather than a copy, and redraws every row.
     */
    fun updateList(weights: ArrayList<UserWeightLog>) {
        this.weightList = weights
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // One extra slot for the footer, so an empty list still shows one row.
        return weightList.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // The footer shows the empty-list text when there are no entries, and the end-of-list
            // text otherwise.
            20 -> {
                // 底部
                (holder as CommonUtils.PagerViewHolder).textView.text =
                    if (weightList.isEmpty()) "— 这里空空如也 —" else "— 已经到达底线 —"
            }
            21 -> {
                val weightLogHolder = holder as WeightLogHolder
                // The weight is shown with two decimals, so 12.5 becomes "12.50".
                weightLogHolder.changeText.text = String.format("%.2f", weightList[position].weight)
                weightLogHolder.dateText.text = weightList[position].date
                // hasLayout is local to this bind. The listener below waits for the next global
                // layout pass, sizes the bar once, and then removes itself, because changeBg has
                // no measured width before that pass.
                var hasLayout = false
                weightLogHolder.changeBg.viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (!hasLayout) {
                            val layoutParams: ConstraintLayout.LayoutParams = weightLogHolder.changeBox.layoutParams as ConstraintLayout.LayoutParams
                            // Bar width is changeBg's width times the absolute weight divided by
                            // 100, truncated. For example, a 400 px background and a weight of
                            // -12.5 give 50 px. A weight above 100 makes the bar wider than its
                            // background.
                            layoutParams.width =
                                (weightLogHolder.changeBg.width * Math.abs(weightList[position].weight) / 100).toInt()
                            weightLogHolder.changeBox.layoutParams = layoutParams
                        }
                        hasLayout = true
                        weightLogHolder.changeBg.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
                if (hasLayout) {
                    val layoutParams: ConstraintLayout.LayoutParams = weightLogHolder.changeBox.layoutParams as ConstraintLayout.LayoutParams
                    layoutParams.width =
                        (weightLogHolder.changeBg.width * Math.abs(weightList[position].weight) / 100).toInt()
                    weightLogHolder.changeBox.layoutParams = layoutParams
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == weightList.size) 20 else 21
    }

    class WeightLogHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val changeText: TextView = view.findViewById(R.id.adapter_user_weight_change)
        val changeBg: View = view.findViewById(R.id.adapter_user_weight_change_bg)
        val changeBox: View = view.findViewById(R.id.adapter_user_weight_change_box)
        val dateText: TextView = view.findViewById(R.id.adapter_user_weight_date)
    }
}
