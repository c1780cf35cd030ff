/*
 * Fills a RecyclerView grid with image thumbnails read from a MediaStore images cursor, optionally
 * preceded by a camera tile, and lets the user toggle images into an ordered chosen list. Every
 * cursor is installed through swapCursor, including the one from the constructor, which registers
 * a DataSetObserver so cursor changes flip cursorReady and refresh the grid. getItemCount,
 * getItemId and onBindViewHolder read rows only while cursorReady is true. When the camera tile is
 * shown, adapter positions are shifted by one through getCursorPosition. Each selection toggle
 * rebinds the whole grid so every badge number is redrawn.
 */
package com.fenmetro.hmage.picker

import android.content.res.Resources
import android.database.Cursor
import android.database.DataSetObserver
import android.graphics.Color
import android.os.Build
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.fenmetro.hmage.HmageConfig
import com.fenmetro.hmage.R

class ImagePickerAdapter(_chosen: ArrayList<Hmage>, private var cursor: Cursor?, private val maxSelection: Int, private val showCamera: Boolean) : RecyclerView.Adapter<ImagePickerAdapter.ImageViewHolder>() {
    /**
     * A quarter of the screen width in pixels, used both as the square cell size and as the size
     * handed to the image loader; a 1080-pixel-wide screen gives 270-pixel cells.
     */
    private val THUMB_SIZE = Resources.getSystem().displayMetrics.widthPixels / 4

    private var cameraClickListener: (() -> Unit)? = null

    private var imageClickListener: ((Int) -> Unit)? = null

    private var selectionListener: ((Int) -> Unit)? = null

    /**
     * True only while a non-null cursor is installed and not invalidated; while false the grid
     * shows at most the camera tile.
     */
    private var cursorReady = false

    /**
     * The list passed in is used as is, not copied, so the badge clicks below add to and remove
     * from the caller's own list.
     */
    var chosenImages = _chosen
        private set

    /**
     * Cached _ID column of the current cursor, read by getItemId; -1 while no cursor is set.
     */
    private var idColumnIndex = 0

    private val cursorObserver = object : DataSetObserver() {
        override fun onChanged() {
            cursorReady = true
            notifyDataSetChanged()
        }

        override fun onInvalidated() {
            cursorReady = false
            notifyDataSetChanged()
        }
    }

    /**
     * The cursor property is cleared first so swapCursor does not see the constructor's cursor as
     * the current one and return early, which would skip registering the observer and looking up
     * the id column.
     */
    init {
        setHasStableIds(true)
        val initialCursor = cursor
        cursor = null
        swapCursor(initialCursor)
    }

    fun setOnCameraClickListener(listener: () -> Unit) {
        this.cameraClickListener = listener
    }

    fun setOnImageClickListener(listener: (position: Int) -> Unit) {
        this.imageClickListener = listener
    }

    fun setOnSelectionChangedListener(listener: (position: Int) -> Unit) {
        this.selectionListener = listener
    }

    fun setChosenImages(list: ArrayList<Hmage>) {
        this.chosenImages = list
        notifyDataSetChanged()
    }

    /**
     * The old cursor is closed here; when the same cursor is passed again, swapCursor returns null
     * and nothing is closed.
     */
    fun changeCursor(newCursor: Cursor) {
        val oldCursor = swapCursor(newCursor)
        oldCursor?.close()
    }

    /**
     * Returns the previous cursor unclosed, leaving it to the caller. Passing null empties the
     * image cells. getColumnIndexOrThrow throws when the cursor has no _ID column.
     */
    fun swapCursor(newCursor: Cursor?): Cursor? {
        if (newCursor === cursor) {
            return null
        }

        val oldCursor = cursor

        oldCursor?.unregisterDataSetObserver(cursorObserver)

        cursor = newCursor

        if (newCursor != null) {
            newCursor.registerDataSetObserver(cursorObserver)
            idColumnIndex = newCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID)
            cursorReady = true
            notifyDataSetChanged()
        } else {
            idColumnIndex = -1
            cursorReady = false
            notifyDataSetChanged()
        }
        return oldCursor
    }

    /**
     * Type 0 is the camera tile and type 1 is an image cell; onCreateViewHolder picks the layout
     * from this.
     */
    override fun getItemViewType(position: Int): Int {
        if (showCamera && position == 0) {
            return 0
        }
        return 1
    }

    /**
     * With the camera shown, adapter position 1 maps to cursor row 0 and position 0 maps to -1.
     */
    private fun getCursorPosition(position: Int): Int {
        return if (showCamera) position - 1 else position
    }

    /**
     * A camera tile plus a 20-row cursor gives 21 items.
     */
    override fun getItemCount(): Int {
        var count = 0
        if (showCamera) {
            count++
        }
        if (cursorReady && cursor != null) {
            return cursor!!.count + count
        }
        return count
    }

    /**
     * Resets the thumbnail so a recycled cell does not show the previous image while the next one
     * loads.
     */
    override fun onViewRecycled(holder: ImageViewHolder) {
        holder.imageView?.setImageResource(R.drawable.icon_image_placeholder)
        super.onViewRecycled(holder)
    }

    /**
     * The stable id is the MediaStore _ID. The camera tile maps to row -1, where moveToPosition
     * returns false, so it gets -1.
     */
    override fun getItemId(position: Int): Long {
        if (cursorReady && cursor != null && cursor?.moveToPosition(getCursorPosition(position))!!) {
            return cursor!!.getLong(idColumnIndex)
        }
        return -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val layoutId = if (viewType == 0) R.layout.hmage_adapter_list_camera else R.layout.hmage_adapter_list
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false) as ViewGroup
        val holder = ImageViewHolder(view)
        holder.itemView.layoutParams = FrameLayout.LayoutParams(THUMB_SIZE, THUMB_SIZE)
        return holder
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        if (holder.itemViewType == 0) {
            holder.itemView.setOnClickListener {
                cameraClickListener?.invoke()
            }
            return
        }

        if (!cursorReady) {
            holder.imageView?.setImageResource(R.drawable.icon_image_placeholder)
            return
        }

        cursor.let {
            if (it == null || !it.moveToPosition(getCursorPosition(position))) {
                holder.imageView?.setImageResource(R.drawable.icon_image_placeholder)
                return
            }
            // Each column is looked up by name, so the cursor's projection must include DATA,
            // WIDTH, HEIGHT and MIME_TYPE, or this throws.
            val id = it.getLong(it.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID))
            val data = it.getString(it.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA))
            val width = it.getInt(it.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH))
            val height = it.getInt(it.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT))
            val isGif = it.getString(it.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE)) == "image/gif"
            val image = Hmage(id, data, width, height, isGif)

            // With no loader configured, the cell keeps its placeholder.
            HmageConfig.imageLoaderWithSize?.let {
                it(holder.itemView.context, holder.imageView!!, image.path, THUMB_SIZE, 30, R.drawable.icon_image_placeholder)
            }

            // adapterPosition is read at click time, not at bind time, so the reported cursor row
            // stays correct after items shift.
            holder.imageView?.setOnClickListener {
                imageClickListener?.invoke(getCursorPosition(holder.adapterPosition))
            }

            // Images are matched by path, not id. The badge shows the 1-based selection order, so
            // the third chosen image shows "3".
            val chosenIndex = chosenImages.indexOfFirst { hmage: Hmage -> hmage.path == image.path }
            if (chosenIndex >= 0) {
                holder.checkView?.text = (chosenIndex + 1).toString()
                // Only above API 22 are the shape drawables used; older versions get a plain black
                // background with white text.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    holder.checkView?.setBackgroundResource(R.drawable.hmage_shape_number)
                } else {
                    holder.checkView?.setBackgroundColor(Color.BLACK)
                    holder.checkView?.setTextColor(Color.WHITE)
                }
            } else {
                holder.checkView?.text = ""
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    holder.checkView?.setBackgroundResource(R.drawable.hmage_shape_unchecked)
                } else {
                    holder.checkView?.setBackgroundColor(Color.BLACK)
                    holder.checkView?.setTextColor(Color.WHITE)
                }
            }

            holder.checkView?.setOnClickListener {
                // The list is searched again at click time, since other clicks may have changed it
                // since this cell was bound.
                val chosenIndex1 = chosenImages.indexOfFirst { hmage: Hmage -> hmage.path == image.path }
                if (chosenIndex1 >= 0) {
                    chosenImages.removeAt(chosenIndex1)
                    selectionListener?.invoke(getCursorPosition(holder.adapterPosition))
                    notifyDataSetChanged()
                } else {
                    // A positive maxSelection stops adding with a toast; removing is always allowed.
                    if (maxSelection > 0 && chosenImages.size >= maxSelection) {
                        Toast.makeText(holder.itemView.context, R.string.over_limit, Toast.LENGTH_SHORT).show()
                    } else {
                        // Appending puts the image last, so its badge shows the new list size.
                        chosenImages.add(image)
                        selectionListener?.invoke(getCursorPosition(holder.adapterPosition))
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Holds the thumbnail view and the selection badge, both found by id in the inflated cell.
     */
    class ImageViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView? = view.findViewById(R.id.hmage_adapter_img) as ImageView
        val checkView: TextView? = view.findViewById(R.id.hmage_adapter_img_chosen) as TextView
    }

}
