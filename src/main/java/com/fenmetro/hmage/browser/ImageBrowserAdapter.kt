/*
 * Builds one pager page per image path in data, using HmageBrowserGif for paths ending in .gif or
 * .GIF and HmageBrowserSSIV for all others. Each page loads its path along with the matching snaps
 * entry, or an empty string when no snaps are usable. Click and long-click callbacks are read when
 * the gesture fires, so they can be set at any time. The leave callback is handed to each page
 * when it is built, so it must be set before pages are created.
 */
package com.fenmetro.hmage.browser

import android.annotation.SuppressLint
import android.os.Parcelable
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

/**
 * 图片浏览页面的适配器
 */
class ImageBrowserAdapter(private val data: ArrayList<String>, list: ArrayList<String>) : PagerAdapter() {

    /**
     * Snaps are used only when they pair one-to-one with data; for example 3 paths with 2 snaps
     * gives an empty list, so every page gets "".
     */
    private val snaps = if (data.size != list.size) ArrayList() else list
    private var clickListener: ((String, Int) -> Unit)? = null
    private var longClickListener: ((String, Int) -> Unit)? = null
    private var leaveListener: ((offset: Float, ignoreLong: Boolean) -> Unit)? = null

    fun setOnItemClickListener(listener: (String, Int) -> Unit) {
        this.clickListener = listener
    }

    fun setOnLeaveListener(listener: (Float, Boolean) -> Unit) {
        this.leaveListener = listener
    }

    fun setOnItemLongClickListener(listener: (String, Int) -> Unit) {
        this.longClickListener = listener
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The page view itself serves as the pager's key object.
        return view == `object`
    }

    override fun getCount(): Int {
        return data.size
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Only exact lowercase or uppercase suffixes match; ".Gif" goes to the other view.
        val item = if (data[position].endsWith(".gif") || data[position].endsWith(".GIF")) {
            val gif = HmageBrowserGif(container.context).apply {
                loadImage(data[position], if (snaps.isEmpty()) "" else snaps[position])
            }
            gif.setOnClickListener {
                clickListener?.invoke(data[position], position)
            }
            gif.setOnLongClickListener {
                // Returning true consumes the long press even when the callback is skipped.
                if (!gif.ignoreLong)
                    longClickListener?.invoke(data[position], position)
                true
            }
            gif.setOnLeaveListener(leaveListener)
            gif
        } else {
            val ssiv = HmageBrowserSSIV(container.context).apply {
                loadImage(data[position], if (snaps.isEmpty()) "" else snaps[position])
            }
            ssiv.setOnClickListener {
                clickListener?.invoke(data[position], position)
            }
            ssiv.setOnLongClickListener {
                longClickListener?.invoke(data[position], position)
                true
            }
            ssiv.setOnLeaveListener(leaveListener)
            ssiv
        }

        container.addView(item)
        return item
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun saveState(): Parcelable? {
        return null
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {

    }

}
