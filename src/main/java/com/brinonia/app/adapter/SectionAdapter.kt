/*
 * Shows a list of Section items in a RecyclerView as text rows (type 10) or image rows (type 11).
 * A GIF URL goes straight to a Glide-backed ImageView. Any other URL is first loaded as a full
 * bitmap, and the result is handled on the main thread. Very tall images are written to a JPEG
 * file and shown in a SubsamplingScaleImageView; the rest get a plain ImageView. A per-bind token
 * on the image container drops results that arrive after the holder was rebound. Tapping an image
 * row passes every image URL and the tapped one's index to the optional click listener.
 */
package com.brinonia.app.adapter

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.brinonia.app.R
import com.brinonia.app.models.Section
import com.brinonia.app.util.CommonUtils

import java.io.File
import java.io.FileOutputStream

class SectionAdapter(_data : ArrayList<Section>) : RecyclerView.Adapter<SectionAdapter.SectionViewHolder>(){

    /**
     * Screen size in pixels from the system resources, so it is the whole display, not this view's
     * width; used for the tall-image test and the initial scale.
     */
    private val screenWidth = Resources.getSystem().displayMetrics.widthPixels
    private val screenHeight = Resources.getSystem().displayMetrics.heightPixels

    /**
     * Holds the list it was given, not a copy, so the caller's later edits show up after a notify
     * call.
     */
    private var sections : ArrayList<Section> = _data

    /**
     * p1 = 图片路径
     * p2 = 图片在这些图片中的位置
     */
    private var clickListener:((ArrayList<String>, Int) -> Unit)? = null

    override fun onBindViewHolder(holder : SectionViewHolder, position : Int) {
        when(holder.itemViewType){
            10 -> {
                holder.itemView.findViewById<TextView>(R.id.item_section_content).text = sections[position].content
            }
            11 -> {
                val content = holder.itemView.findViewById<LinearLayout>(R.id.item_section_img_content)
                // Holders are recycled, so views from an earlier bind must be cleared or images
                // would pile up in the container.
                content.removeAllViews()
                // Marks the current bind, so a load started by an earlier bind adds nothing.
                val bindToken = Any()
                content.tag = bindToken
                // A type 11 section with a null imgContent throws a NullPointerException here.
                sections[position].imgContent!!.src.let {
                    // Only these two exact suffixes count as GIF; a URL ending in ".Gif" takes the
                    // bitmap path.
                    if (it.endsWith(".gif") || it.endsWith(".GIF")){
                        content.addView(createImageView(holder.itemView.context, it))
                    }else{
                        // submit() with no size loads the bitmap at its source size, so the width
                        // and height checks below see real pixel dimensions.
                        Glide.with(holder.itemView.context.applicationContext)
                                .asBitmap()
                                .load(it)
                                .placeholder(R.mipmap.ic_image_error)
                                .error(R.mipmap.ic_image_error)
                                .listener(object : RequestListener<Bitmap> {
                                    override fun onResourceReady(resource : Bitmap?, model : Any?, target : Target<Bitmap>?, dataSource : DataSource?, isFirstResource : Boolean) : Boolean {
                                        if (resource == null) return false
                                        // Glide calls this listener off the main thread: the views are added on it.
                                        content.post {
                                        // A newer bind has replaced the tag, so this result
                                        // belongs to an earlier item and is dropped.
                                        if (content.tag !== bindToken) return@post

                                        // The limits come from a fresh software Canvas; a larger
                                        // dimension is capped after a toast warning that the image
                                        // may not fully show.
                                        val maxWidth = Canvas().maximumBitmapWidth
                                        val maxHeight = Canvas().maximumBitmapHeight

                                        if (resource.width > maxWidth){
                                            Toast.makeText(holder.itemView.context.applicationContext, "图片过大，可能显示不完全", Toast.LENGTH_SHORT).show()
                                            resource.width = maxWidth
                                        }
                                        if (resource.height > maxHeight){
                                            Toast.makeText(holder.itemView.context.applicationContext, "图片过大，可能显示不完全", Toast.LENGTH_SHORT).show()
                                            resource.height = maxHeight
                                        }
                                        // 大于2倍屏幕同时高度大于2倍宽度，就用 SubsamplingScaleImageView 加载
                                        if (resource.height  > screenHeight * 2 && resource.height > (resource.width * 2)){
                                            val imageView = SubsamplingScaleImageView(holder.itemView.context)

                                            imageView.setMinimumScaleType(3)

                                            imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                                            imageView.setZoomEnabled(false)

                                            // Scale makes the image width fill the screen, for
                                            // example 1080 / 540 = 2.0, with the source's top-left
                                            // point as the centre.
                                            imageView.setScaleAndCenter(screenWidth / resource.width.toFloat(), PointF(0f, 0f))

                                            val fileName = CommonUtils.md5(it)
                                            // The file name depends only on the URL, so binding
                                            // the same URL again reuses the file already written.
                                            val tempImg = File(CommonUtils.getOnceDir(holder.itemView.context), "$fileName.jpg")
                                            // Writes the file only if it is missing, at JPEG
                                            // quality 30 and from the possibly capped bitmap, so
                                            // the tiled view shows a lossy copy.
                                            if (!tempImg.exists()) {
                                            val stream = FileOutputStream(tempImg)
                                            resource.compress(Bitmap.CompressFormat.JPEG, 30, stream)

                                            stream.flush()
                                            stream.close()
                                            }

                                            imageView.setImage(ImageSource.uri(tempImg.absolutePath))

                                            // The file is removed only when the process exits
                                            // normally, so each URL's file stays in that directory
                                            // until then.
                                            tempImg.deleteOnExit()

                                            content.addView(imageView)
                                        }else{
                                            // This starts a second Glide request for the same URL
                                            // rather than reusing the bitmap already loaded.
                                            content.addView(createImageView(holder.itemView.context, it))
                                        }
                                        }
                                        // Returning false lets Glide finish the request normally
                                        // after the listener runs.
                                        return false
                                    }

                                    // Nothing is added on failure, and the container was cleared
                                    // at bind time, so the row stays empty; the error image
                                    // belongs to the future target, not to a view.
                                    override fun onLoadFailed(e : GlideException?, model : Any?, target : Target<Bitmap>?, isFirstResource : Boolean) : Boolean {
                                        return false
                                    }
                                }).submit()
                    }
                }

                // The position is read at click time from adapterPosition, so the index stays
                // right after items shift without a rebind.
                holder.itemView.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        if(sections[holder.adapterPosition].type == 11){
                            // Image URLs in list order. For [img A, text, img B, img A], tapping
                            // the last row gives index 0, because indexOf finds the first match.
                            val imageUrls = sections.filter { it.type == 11 && it.imgContent != null }.map { it.imgContent!!.src }
                            val index = imageUrls.indexOf(sections[holder.adapterPosition].imgContent!!.src)
                            clickListener?.invoke(ArrayList(imageUrls), index)
                        }
                    }
                })
            }
        }
    }

    override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : SectionViewHolder {
        // Unknown types inflate the text layout, but onBindViewHolder handles only 10 and 11, so
        // such rows stay unbound.
        val layout = when(viewType){
            10 -> R.layout.item_section
            11 -> R.layout.item_section_img
            else ->  R.layout.item_section
        }
        // The cast throws if a layout's root is not a ViewGroup.
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false) as ViewGroup
        val holder = SectionViewHolder(view)

        return holder
    }

    /**
     * Section.type values are used directly as view types, matching the 10/11 cases above.
     */
    override fun getItemViewType(position : Int) : Int = sections[position].type

    fun setSections(list : ArrayList<Section>){
        this.sections = list
        // Rebinds every row, which also restarts every image load.
        notifyDataSetChanged()
    }

    private fun createImageView(context : Context, url : String) : ImageView{
        val imageView = ImageView(context)
        // With a width of MATCH_PARENT and WRAP_CONTENT height, adjustViewBounds makes the height
        // follow the image's aspect ratio.
        imageView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        imageView.adjustViewBounds = true
        Glide.with(context.applicationContext)
                .load(url)
                .placeholder(R.mipmap.ic_image_error)
                .error(R.mipmap.ic_image_error)
                .apply(RequestOptions().transforms(FitCenter(), RoundedCorners(20)))
                .into(imageView)
        return imageView
    }

    override fun getItemCount(): Int = sections.size

    /**
     * The id is the position itself, so an item's id changes whenever items before it are added or
     * removed.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Holds only the root view; child views are looked up with findViewById on every bind.
     */
    class SectionViewHolder(listView : ViewGroup) : RecyclerView.ViewHolder(listView)
}
