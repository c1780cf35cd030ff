/*
 * Lays out a list of image URLs as a grid of square thumbnails, using one, two or three columns
 * chosen from the item count. Each setItems call rebuilds every child: it picks a URL style and a
 * cell width, inflates one item layout per URL, starts a Glide bitmap load into an ImageTarget,
 * and sets margins so gaps fall only between cells. ImageTarget puts the bitmap into the item's
 * ImageView and shows a GIF label for GIF URLs. Taps report the cell's index to the listener from
 * setOnImageClickListener, which is read at tap time, so it may be set before or after setItems.
 */
package com.brinonia.app.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.v7.widget.GridLayout
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.brinonia.app.R
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.ImageUtils

class MyImageGridView(context: Context, attrs: AttributeSet? = null) : GridLayout(context, attrs) {
    /**
     * Receives the position in the list passed to setItems; null means taps do nothing.
     */
    private var imageClickListener: ((Int) -> Unit)? = null

    fun setItems(items: ArrayList<String>) {
        // Old cells are removed so that repeated calls replace the grid instead of appending to
        // it.
        removeAllViews()

        // Starts as the screen width minus 55dp, the room the grid may use; each branch below
        // turns it into the width of a single cell.
        var width = CommonUtils.getScreenWidth() - CommonUtils.dipToPixels(context, 55f)
        val marginWidth = CommonUtils.dipToPixels(context, 5f)

        val changeItems: ArrayList<String>
        when(items.size) {
            1 -> {
                // One image uses the big style in one column, capped at 215dp: on a 360dp screen
                // the room is 305dp, so the cell is 215dp.
                changeItems = ImageUtils.toStyledUrls(items,"DTthumb_big_size")
                columnCount = 1

                val maxWidth = CommonUtils.dipToPixels(context, 215f)
                if (maxWidth <= width) {
                    width = maxWidth
                }
            }
            // Two or four images go in two columns: the room minus one 5dp gap is halved and
            // capped at 160dp, so 305dp of room gives 150dp cells.
            4, 2 -> {
                changeItems = ImageUtils.toStyledUrls(items,"DTthumb_medium_size")
                columnCount = 2

                val maxWidth = CommonUtils.dipToPixels(context, 160f)
                val imageWidth = (width - marginWidth) / 2f
                if (maxWidth > imageWidth) {
                    width = imageWidth.toInt()
                } else {
                    width = maxWidth
                }
            }
            else -> {
                // Three or more images, and also an empty list that creates no cells, use three
                // columns with two gaps, capped at 105dp; 305dp of room gives about 98dp per cell.
                changeItems = ImageUtils.toStyledUrls(items,"DTthumb_small_size")
                columnCount = 3
                val maxWidth = CommonUtils.dipToPixels(context, 105f)
                val imageWidth = (width - marginWidth * 2) / 3f
                if (maxWidth > imageWidth) {
                    width = imageWidth.toInt()
                } else {
                    width = maxWidth
                }
            }
        }

        // Cells are square, so the width also serves as the height.
        val height = width

        for (index in 0 until items.size) {
            // Inflated without a parent, with its layout params set below; the layout must hold
            // the ImageView as child 0 and the label as child 1.
            val itemLayout = inflate(getContext(), R.layout.component_image_item, null) as FrameLayout

            val image = itemLayout.getChildAt(0) as ImageView
            val gifText = itemLayout.getChildAt(1) as TextView

            // Each load is sized to the cell and rounded with a 10-pixel corner radius, then
            // delivered to an ImageTarget that gets both lists and the index so it can inspect the
            // URL.
            Glide.with(this).asBitmap().placeholder(2131558507).override(width, height).error(R.drawable.default_product_image).load(changeItems[index]).apply(RequestOptions.bitmapTransform(RoundedCorners(10))).into(ImageTarget(image, changeItems, index, items, gifText))

            val params = ViewGroup.MarginLayoutParams(width, height)

            // No start margin on the first item of each row
            val marginStart = when (index) {
                0 -> 0 // first item
                1 -> marginWidth
                2 -> {
                    if (columnCount != 2) {
                        marginWidth
                    } else {
                        0
                    }
                }
                3 -> {
                    if (columnCount == 2) {
                        marginWidth
                    } else {
                        0
                    }
                }
                6 -> 0
                else -> marginWidth
            }

            params.marginStart = marginStart

            // No top margin on the items of the first row
            val marginTop = when (index) {
                0, 1 -> 0
                2 -> {
                    if (columnCount != 2) {
                        0
                    } else {
                        marginWidth
                    }
                }
                else -> marginWidth
            }

            params.topMargin = marginTop
            itemLayout.layoutParams = params

            // The index is captured for each cell, so every click reports that cell's own
            // position.
            itemLayout.setOnClickListener { imageClickListener?.invoke(index) }

            addView(itemLayout)
        }
    }

    /**
     * Fills one cell once its bitmap is ready and sets the label's visibility from that cell's
     * URLs.
     */
    class ImageTarget(private val imageView: ImageView, private val changeItems: ArrayList<String>, private val index: Int, private val items: ArrayList<String>, private val gifLabel: TextView) : SimpleTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            imageView.setImageBitmap(resource)

            // Checks the styled URL for a lower-case .gif and the original URL for an upper-case
            // .GIF; a match on either shows the label, otherwise it is hidden.
            if (changeItems[index].contains(".gif") || items[index].contains(".GIF")) {
                gifLabel.text = "GIF"
                gifLabel.visibility = View.VISIBLE
            } else {
                gifLabel.visibility = View.GONE
            }
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
        }
    }

    fun setOnImageClickListener(listener: ((Int) -> Unit)?) {
        imageClickListener = listener
    }
}
