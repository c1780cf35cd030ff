/*
 * Backs a grid where columns are split into a chosen section and an unchosen section, and the user
 * can reorder chosen columns and move columns between the sections. Adapter positions map onto the
 * two lists: position 0 is a header with an edit/done button, the chosen items follow, then an ALL
 * divider, then the unchosen items. Edit mode is held in isEditing and entered by the header
 * button or a long press. In edit mode, tapping a chosen item sends it to the front of the
 * unchosen list, and tapping an unchosen item appends it to the chosen list. Drags start on the
 * supplied ItemTouchHelper, and moveItem reorders chosen items by adapter position.
 */
package com.brinonia.app.adapter

import android.annotation.SuppressLint
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.view.MotionEventCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.ColumnItem

class ColumnAdapter(
    helper: ItemTouchHelper,

    _dataMy: ArrayList<ColumnItem>,
    _dataOther: ArrayList<ColumnItem>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Both lists are kept by reference and changed in place by the move methods, so the caller's
     * lists change with them.
     */
    private var interestData = _dataMy
    private var otherData = _dataOther
    private var itemTouchHelper = helper

    /**
     * Receives the chosen list itself, not a copy, when editing is finished through the header
     * button.
     */
    private var onDataChangedListener : ((interestColumnData:ArrayList<ColumnItem>) -> Unit)? = null
    /**
     * View type codes returned by getItemViewType and compared in onCreateViewHolder and
     * onBindViewHolder.
     */
    private var headerType = 0
    private val itemType = 1
    private val footerType = 2
    private val otherType = 3
    /**
     * Shared by all item views. It is set on ACTION_DOWN and compared against longPressDelay on
     * ACTION_MOVE to decide when a touch in edit mode becomes a drag.
     */
    private var touchDownTime: Long = 0
    private val longPressDelay = 100L

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the adapter; it is used only for the delayed move notification.
     */
    private val handler = Handler()
    private var isEditing = false
    private var itemActionListener: OnItemActionListener? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolder(rv: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Every known type inflates the same layout, and onBindViewHolder later shows or hides its
        // header, ALL and name parts. Listeners are set once per holder and read adapterPosition
        // when fired, so they follow the item after moves.
        var viewHolder: RecyclerView.ViewHolder
        var view: View

        if (viewType == headerType) {
            view = LayoutInflater.from(rv.context)
                .inflate(R.layout.layout_item_column, rv, false) as ViewGroup
            viewHolder = ColumnViewHolder(view)

            // 点击切换编辑/完成
            viewHolder.editButton.setOnClickListener {
                // The button text is also changed by the long-press path, which looks the header
                // view up directly.
                if (!isEditing) {
                    showRemoveIcons(rv as RecyclerView)
                    viewHolder.editButton.text = "完成"
                } else {
                    finishEditing(rv as RecyclerView)
                    viewHolder.editButton.text = "编辑"
                }
            }

        } else if (viewType == itemType) {
            view = LayoutInflater.from(rv.context)
                .inflate(R.layout.layout_item_column, rv, false) as ViewGroup
            viewHolder = ColumnViewHolder(view)
            // 控制删除按钮的显示
            viewHolder.removeIcon.visibility = if (isEditing) View.VISIBLE else View.GONE
            // 点击事件
            viewHolder.nameText.setOnClickListener {
                // Read at click time because the holder may have moved; this is the adapter
                // position, so the chosen-list index is one less.
                val itemPosition = viewHolder.adapterPosition
                if (isEditing) {
                    val recyclerView = rv as RecyclerView
                    val manager = recyclerView.layoutManager!!
                    // 找到未选栏位的第一项
                    val allView = manager.findViewByPosition(interestData.size + 2)

                    if (recyclerView.indexOfChild(allView) >= 0) {     // 判断是否找到
                        moveToOther(viewHolder)
                    } else {  // 找不到，说明在屏幕外层级
                        moveToOther(viewHolder)
                    }

                } else {
                    if (itemActionListener != null) {
                        // The listener gets the index into interestData, not the adapter position.
                        itemActionListener!!.onItemAction(it, itemPosition - 1)
                    }
                }
            }

            // 长按开始拖动
            viewHolder.nameText.setOnLongClickListener {
                if (!isEditing) {
                    val recyclerView = rv as RecyclerView

                    // Enters edit mode before the drag starts, so the remove icons are visible
                    // while dragging.
                    showRemoveIcons(recyclerView)

                    // 修改完成按钮的状态
                    val firstView = recyclerView.getChildAt(0)
                    // The header button text is only updated when the first attached child is the
                    // view laid out for position 0.
                    if (firstView == recyclerView.layoutManager!!.findViewByPosition(0)) {
                        val editButton = firstView.findViewById<TextView>(R.id.column_item_edit_btn)
                        editButton.text = "完成"
                    }

                }
                // 开始拖动
                itemTouchHelper.startDrag(viewHolder)
                // Returning true consumes the long press so no click follows it.
                return@setOnLongClickListener true
            }

            // In edit mode a drag starts on any move that arrives more than longPressDelay (100
            // ms) after the finger went down, without waiting for a long press. Returning false
            // lets the click and long-click listeners still receive the touch.
            viewHolder.nameText.setOnTouchListener { _, event ->
                if (isEditing) {
                    when (MotionEventCompat.getActionMasked(event)) {
                        MotionEvent.ACTION_DOWN -> {
                            touchDownTime = System.currentTimeMillis()
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val duration = System.currentTimeMillis() - touchDownTime
                            if (duration > longPressDelay) {
                                itemTouchHelper.startDrag(viewHolder)  //开始拖动
                            }
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            touchDownTime = 0
                        }
                    }
                }
                return@setOnTouchListener false
            }

        } else if (viewType == footerType) {
            view = LayoutInflater.from(rv.context)
                .inflate(R.layout.layout_item_column, rv, false) as ViewGroup
            viewHolder = ColumnViewHolder(view)

        } else if (viewType == otherType) {  // 未选频道
            view = LayoutInflater.from(rv.context)
                .inflate(R.layout.layout_item_column, rv, false) as ViewGroup
            viewHolder = ColumnViewHolder(view)

            // 未选栏位点击事件
            viewHolder.nameText.setOnClickListener {
                val rv = rv as RecyclerView
                val manager = rv.layoutManager!!
                val itemPosition = viewHolder.adapterPosition
                // 判断未选栏位对应位置的布局是否在屏幕上
                if (rv.indexOfChild(manager.findViewByPosition(otherData.size)) >= 0) {
                    // allCount is the index into otherData, and allEnd - 1 equals otherData.size.
                    // Example with spanCount 4, 3 chosen and 6 unchosen items: a tap at position
                    // 10 gives allCount 5, and 5 % 4 = 1 and 6 % 4 = 2. So if position 10 is the
                    // last visible item, the move notification is delayed.
                    val allCount = itemPosition - interestData.size - 2
                    var allEnd = otherData.size + 1

                    // 此时item已经渲染完成
                    val gridManager = manager as GridLayoutManager

                    val spanCount = gridManager.spanCount
                    if (itemPosition == gridManager.findLastVisibleItemPosition() &&
                        allCount % spanCount != 0
                    ) {
                        if ((allEnd - 1) % spanCount != 0) {
                            if (isEditing) {// 是编辑状态，则延时移动
                                scheduleDragDelayed(viewHolder)
                            }
                            // Returning here keeps the immediate move below from also running.
                            return@setOnClickListener
                        }
                    }

                    // 直接移动
                    if (isEditing) {
                        moveToInterestIfEditing(viewHolder)
                    }
                } else { // 不在屏幕上，直接移动
                    // Outside edit mode, taps on unchosen items change nothing in either branch.
                    if (isEditing) {
                        moveToInterestIfEditing(viewHolder)
                    }
                }

            }

        } else {
            // Any other view type gets the default layout; getItemViewType returns only the four
            // known codes.
            view = LayoutInflater.from(rv.context)
                .inflate(R.layout.layout_column_default, rv, false) as ViewGroup
            viewHolder = ColumnViewHolder(view)
        }
        return viewHolder
    }

    /**
     * Two extra positions hold the header and the ALL divider, so with both lists empty the count
     * is 2.
     */
    override fun getItemCount(): Int {
        // 数据长度加上头部和ALL栏位两项
        return interestData.size + otherData.size + 2
    }

    /**
     * Replaces the lists by reference and redraws everything; isEditing is left as it was.
     */
    fun updateData(newData:ArrayList<ColumnItem>,newDataOther :ArrayList<ColumnItem>) {
        // 直接使用传入的顺序，不做id排序处理
        interestData = newData
        otherData = newDataOther
        notifyDataSetChanged()
    }

    /**
     * 从my栏位移动到未选栏位
     */
    private fun moveToOther(viewHolder: ColumnViewHolder) {
        // Example: with 4 chosen items, a tap at position 2 removes index 1. The size is then 3,
        // so the item is animated to position 5, the first unchosen slot after the ALL divider at
        // 4.
        val position = viewHolder.adapterPosition
        val jPosition = position - 1
        // Returns without change when the holder lies beyond the chosen items.
        if (jPosition > interestData.size - 1) return

        val item = interestData[jPosition]
        interestData.removeAt(jPosition)
        // Inserted at the front of the unchosen list, which matches the target position below.
        otherData.add(0, item)
        notifyItemMoved(position, interestData.size + 2)
    }

    /**
     * 显示删除按钮
     * @param rv 列表容器
     */
    private fun showRemoveIcons(rv: RecyclerView) {
        // 显示删除按钮
        isEditing = true
        // Child indices follow layout order among attached views, not adapter positions. Missing
        // children give null and are skipped, and views bound later pick up the icon state in
        // onBindViewHolder.
        for (i in 1..interestData.size) {
            val removeIcon = rv.getChildAt(i)?.findViewById<ImageView>(R.id.column_item_remove)
            removeIcon?.visibility = View.VISIBLE
        }
    }

    /**
     * 如果当前在编辑模式就直接移动
     */
    private fun moveToInterestIfEditing(viewHolder: ColumnViewHolder) {
        // 如果当前是编辑状态
        if (isEditing) {
            // moveToInterest has already appended the item, so interestData.size is now its new
            // adapter position, the last chosen slot.
            val adapterPosition = moveToInterest(viewHolder)
            if (adapterPosition == -1) return
            notifyItemMoved(adapterPosition, interestData.size)
        }
    }

    /**
     * 移动到my栏位
     * @return 当前操作时item所处的adapter的位置
     */
    private fun moveToInterest(viewHolder: ColumnViewHolder): Int {
        val position = viewHolder.adapterPosition

        // Turns the adapter position into an otherData index by skipping the header, the chosen
        // items and the ALL divider. Example: with 3 chosen items, position 6 gives index 1.
        val fPosition = position - interestData.size - 2
        // -1 tells callers nothing was moved, so they skip the notification.
        if (fPosition > otherData.size - 1) return -1

        val item = otherData[fPosition]
        otherData.removeAt(fPosition)
        // Appended at the end of the chosen list; this method only changes data, and the caller
        // reports the move.
        interestData.add(item)
        return position
    }

    /**
     * 结束编辑
     */
    private fun finishEditing(rv: RecyclerView) {
        // 完成不可编辑
        isEditing = false
        // 数据有变更，完成实时替换数据
        onDataChangedListener?.invoke(interestData)
        // 隐藏删除按钮
        for (i in 1..interestData.size) {
            // Same layout-order child loop as showRemoveIcons, applying the hidden state.
            val removeIcon = rv.getChildAt(i)?.findViewById<ImageView>(R.id.column_item_remove)
            removeIcon?.visibility = View.GONE
        }


    }

    /**
     * Passing null removes the listener.
     */
    fun setOnDataChangedListener(listener: ((interestColumnData:ArrayList<ColumnItem>) -> Unit)?) {
        this.onDataChangedListener = listener
    }

    /**
     * 绑定数据
     * @param position Adapter中的位置
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder this adapter creates is a ColumnViewHolder, so the cast holds.
        val viewHolder = holder as ColumnViewHolder
        val itemViewType = holder.itemViewType
        if (itemViewType == headerType) {
            viewHolder.nameText.visibility = View.GONE
            viewHolder.allHeader.visibility = View.GONE
            viewHolder.headerBox.visibility = View.VISIBLE
        } else if (itemViewType == footerType) {
            // ALL样式
            viewHolder.nameText.visibility = View.GONE
            viewHolder.allHeader.visibility = View.VISIBLE
            viewHolder.headerBox.visibility = View.GONE
        } else if (itemViewType == itemType) {
            // my样式
            viewHolder.nameText.visibility = View.VISIBLE
            viewHolder.allHeader.visibility = View.GONE
            viewHolder.headerBox.visibility = View.GONE
            // Chosen items sit one after the header, hence position - 1.
            viewHolder.nameText.text = interestData[position - 1].name
            // Rebinding applies the current edit state, covering views the child loops did not
            // reach.
            viewHolder.removeIcon.visibility = if (isEditing) View.VISIBLE else View.GONE
        } else if (itemViewType == otherType) {
            // ALL样式
            viewHolder.nameText.visibility = View.VISIBLE
            viewHolder.allHeader.visibility = View.GONE
            viewHolder.headerBox.visibility = View.GONE
            // Same offset as moveToInterest: the header, the chosen items and the ALL divider come
            // first.
            viewHolder.nameText.text = otherData[position - interestData.size - 2].name
        }

    }

    /**
     * Every layout inflated by this adapter must contain all five ids, because the lookups are
     * assigned to non-null properties.
     */
    class ColumnViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val headerBox: ConstraintLayout = view.findViewById(R.id.column_item_interest_header_box)
        val removeIcon: ImageView = view.findViewById(R.id.column_item_remove)
        val editButton: TextView = view.findViewById(R.id.column_item_edit_btn)
        val nameText: TextView = view.findViewById(R.id.column_item_name)
        val allHeader: TextView = view.findViewById(R.id.column_item_all_header)
    }

    /**
     * 返回类型
     */
    override fun getItemViewType(position: Int): Int {
        // Example with 3 chosen items: 0 is the header, 1 to 3 are chosen items, 4 is the ALL
        // divider, and 5 onward are unchosen items.
        return if (position == 0) {
            headerType
        } else if (position == interestData.size + 1) {
            footerType
        } else if (position > 0 && position < interestData.size + 1) {
            itemType
        } else {  // (position>interestData.size + 1)
            otherType
        }
    }

    /**
     * Callback for taps on chosen items outside edit mode.
     */
    interface OnItemActionListener{
        fun  onItemAction(view:View,position:Int)
    }

    /**
     *  移出数据后延时360毫秒再刷新移动位置
     */
    private fun scheduleDragDelayed(viewHolder: ColumnViewHolder) {
        // The data moves at once and only the notification waits 360 ms, so for that time the
        // lists and the displayed positions differ.
        val adapterPosition = moveToInterest(viewHolder)
        if (adapterPosition == -1) return
        handler.postDelayed(object : Runnable {
            override fun run() {
                // interestData.size - 1 + 1 is the new last chosen position, read when the
                // runnable runs rather than when it was posted.
                notifyItemMoved(adapterPosition, interestData.size - 1 + 1)
            }

        },360)
    }

    /**
     * 拖放的对象交换位置
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        // 第一个为头部，所以下标减1
        val item = interestData[fromPosition - 1]
        // Both positions count the header, so they must lie between 1 and interestData.size.
        // Example: moveItem(1, 3) takes index 0 and reinserts it at index 2.
        interestData.removeAt(fromPosition - 1)
        interestData.add(toPosition - 1, item)
        notifyItemMoved(fromPosition, toPosition)
    }
}
