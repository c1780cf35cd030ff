/*
 * Sets up drag and swipe for a RecyclerView through ItemTouchHelper and sends drags to
 * ColumnAdapter.moveItem. getMovementFlags picks directions based on the layout manager, and
 * onMove refuses moves across view types and reorders the adapter. Long-press dragging is off, so
 * a drag starts only when startDrag is called on the helper.
 */
package com.brinonia.app.components

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import com.brinonia.app.adapter.ColumnAdapter

/**
 * Drag-to-reorder callback whose moves are applied to a ColumnAdapter.
 */
class ItemTouchCallback : ItemTouchHelper.Callback() {

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder is ColumnAdapter.ColumnViewHolder) {
            }
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags: Int
        val swipeFlags: Int

        // GridLayoutManager is a subclass of LinearLayoutManager, so this check must come first;
        // in the other order, grids would allow only vertical drags and would also allow swipes.
        if (recyclerView.layoutManager is GridLayoutManager) {
            dragFlags = ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.UP or ItemTouchHelper.DOWN
            swipeFlags = 0
        } else if (recyclerView.layoutManager is LinearLayoutManager) {
            dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            swipeFlags = ItemTouchHelper.START or ItemTouchHelper.END
        } else {
            dragFlags = 0
            swipeFlags = 0
        }

        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returning false stops ItemTouchHelper from swapping the item with a neighbour of a
        // different view type.
        if (viewHolder.itemViewType != target.itemViewType) {
            return false
        }

        // Adapter positions are used, so a drag from 2 past the item at 3 calls moveItem(2, 3);
        // each step onto the next neighbour makes another call.
        val fromPosition = viewHolder.adapterPosition
        val toPosition = target.adapterPosition

        if (recyclerView.adapter is ColumnAdapter) {
            (recyclerView.adapter as ColumnAdapter).moveItem(fromPosition, toPosition)
        }

        return true
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (viewHolder is ColumnAdapter.ColumnViewHolder) {

        }
    }

    /**
     * Drags start only when the owning code calls ItemTouchHelper.startDrag, for example from a
     * handle view.
     */
    override fun isLongPressDragEnabled(): Boolean {
        return false
    }
}
