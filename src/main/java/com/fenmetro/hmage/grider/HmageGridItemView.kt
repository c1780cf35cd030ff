package com.fenmetro.hmage.grider

import android.content.Context
import android.widget.ImageView
import com.fenmetro.hmage.HmageConfig
import com.fenmetro.hmage.R

/**
 * 九宫格中的一格：给定宽高时为固定大小；宽高为 0 时随图片比例，受最大、最小尺寸约束
 */
class HmageGridItemView(context: Context) : ImageView(context) {

    private var myWidth = 0f
    private var myHeight = 0f

    init {
        adjustViewBounds = true
        scaleType = ScaleType.CENTER_CROP
    }

    // 0 means no bound
    fun setMaxWidth(width: Float) {
        if (width > 0) super.setMaxWidth(width.toInt())
    }

    fun setMaxHeight(height: Float) {
        if (height > 0) super.setMaxHeight(height.toInt())
    }

    fun setMinSize(size: Float) {
        minimumWidth = size.toInt()
        minimumHeight = size.toInt()
    }

    fun setMyWidth(width: Float) {
        myWidth = width
    }

    fun setMyHeight(height: Float) {
        myHeight = height
    }

    fun setUrl(url: String) {
        if (myWidth > 0) HmageConfig.imageLoaderWithSize?.invoke(context, this, url, myWidth.toInt(), 0, R.drawable.icon_image_placeholder)
        else HmageConfig.imageLoader?.invoke(context, this, url, R.drawable.icon_image_placeholder)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (myWidth > 0 && myHeight > 0) setMeasuredDimension(myWidth.toInt(), myHeight.toInt())
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
