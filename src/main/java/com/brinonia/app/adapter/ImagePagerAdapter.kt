/*
 * Pages through a list of image strings, each handed to ImageUtils.loadImage, creating one
 * center-cropped ImageView per page. Taps are reported by page index to the listener set with
 * setOnItemClick. Pages are added to and removed from the container directly, and the ImageView
 * itself serves as the page key.
 */
package com.brinonia.app.adapter

import android.annotation.SuppressLint
import android.os.Parcelable
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.brinonia.app.util.ImageUtils

class ImagePagerAdapter(_list : ArrayList<String>, _snaps: ArrayList<String>) : PagerAdapter() {
    private val images = _list
    /**
     * Keeps the second list only when it has exactly one entry per image; a size mismatch leaves
     * it empty.
     */
    private val snaps  = if (_list.size != _snaps.size){ArrayList<String>()}else{_snaps}

    private var onItemClick: ((Int) -> Unit)? = null

    override fun getCount(): Int {
        return images.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }
    @SuppressLint("ClickableViewAccessibility")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(container.context)
        ImageUtils.loadImage(container.context,image,images[position])
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        image.setOnClickListener {
            onItemClick?.invoke(position)
        }
        container.addView(image)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * No pager state is saved or restored, so a recreated pager starts from its constructor lists
     * alone.
     */
    override fun restoreState(parcelable: Parcelable?, loader: ClassLoader?) {}

    override fun saveState(): Parcelable? {return null}

    fun setOnItemClick(listener:(Int) -> Unit){
        onItemClick = listener
    }
}
