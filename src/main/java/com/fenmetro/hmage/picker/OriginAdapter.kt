/*
 * Pages the rows of an image cursor as full-size ImageViews and keeps a selection list that
 * toggling edits in place. Each page and each selection check rebuilds a Hmage from the cursor row
 * at that position. Selection is matched by path, not by id.
 */
package com.fenmetro.hmage.picker

import android.database.Cursor
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.fenmetro.hmage.HmageConfig
import com.fenmetro.hmage.R

/**
 * 原图浏览的适配器：每页是 cursor 中一行的整图，chosen 随 toggle 增减
 */
class OriginAdapter(val chosen: ArrayList<Hmage>, private val cursor: Cursor) : PagerAdapter() {

    override fun getCount(): Int {
        return cursor.count
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The page key is the ImageView that instantiateItem returns.
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = ImageView(container.context)
        // With no loader configured, the view stays blank.
        HmageConfig.imageLoader?.invoke(container.context, view, image(position).path, R.drawable.icon_image_placeholder)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    fun isChosen(position: Int): Boolean {
        val path = image(position).path
        return chosen.any { it.path == path }
    }

    // 切换该页的选中状态，返回切换后的状态
    fun toggle(position: Int): Boolean {
        val image = image(position)
        val index = chosen.indexOfFirst { it.path == image.path }
        // Removes only the first entry with this path; the add below checks no limit.
        if (index >= 0) {
            chosen.removeAt(index)
            return false
        }
        chosen.add(image)
        return true
    }

    private fun image(position: Int): Hmage {
        // Every call moves the one shared cursor, which is left on the last position asked for.
        cursor.moveToPosition(position)
        // The columns follow MediaQuery.queryImages: 0 id, 1 path, 2 height, 3 width, 4 mime type.
        return Hmage(cursor.getLong(0), cursor.getString(1), cursor.getInt(3), cursor.getInt(2), cursor.getString(4) == "image/gif")
    }
}
