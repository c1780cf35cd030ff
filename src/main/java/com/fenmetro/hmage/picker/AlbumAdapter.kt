/*
 * Backs an album spinner with a mutable list of Bucket records, where a row position is always an
 * index into that list. The closed spinner shows only the selected bucket's name. Each drop-down
 * row shows the bucket's cover through the configured image loader, along with its name and image
 * count. addBuckets appends to the same list the adapter was built with, so the caller's list
 * grows as well.
 */
package com.fenmetro.hmage.picker

import android.content.Context
import android.content.res.Resources
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SpinnerAdapter
import android.widget.TextView
import com.fenmetro.hmage.HmageConfig
import com.fenmetro.hmage.R

internal class AlbumAdapter(private val context: Context, private val buckets: ArrayList<Bucket>) : SpinnerAdapter {
    override fun registerDataSetObserver(observer: DataSetObserver?) {
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
    }

    fun addBuckets(newBuckets: ArrayList<Bucket>) {
        buckets.addAll(newBuckets)
    }

    override fun getCount(): Int {
        return buckets.size
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused when one is given, so every text field below is rewritten on
        // each call and no earlier bucket's text stays behind.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.hmage_adapter_album, parent, false)
        val cover = view.findViewById(R.id.hmage_adapter_album_cover) as ImageView
        val name = view.findViewById(R.id.hmage_adapter_album_name) as TextView
        val size = view.findViewById(R.id.hmage_adapter_album_size) as TextView

        // The size argument is 70 density-independent pixels converted to physical pixels, so at
        // density 2.0 it is 140. Nothing is loaded when no loader is configured.
        HmageConfig.imageLoaderWithSize?.invoke(context, cover, buckets[position].Cover, (70 * Resources.getSystem().displayMetrics.density).toInt(), 0, R.drawable.icon_image_placeholder)
        name.text = buckets[position].Name
        size.text = "(${buckets[position].Size})"

        return view
    }

    override fun getItem(position: Int): Any {
        return buckets[position]
    }

    override fun getItemId(position: Int): Long {
        return buckets[position].Id
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.hmage_adapter_chosen, parent, false)
        val name = view.findViewById(R.id.hmage_adapter_chosen_name) as TextView
        name.text = buckets[position].Name

        return view
    }

    override fun isEmpty(): Boolean {
        return buckets.size < 1
    }

    override fun hasStableIds(): Boolean {
        return false
    }
}
