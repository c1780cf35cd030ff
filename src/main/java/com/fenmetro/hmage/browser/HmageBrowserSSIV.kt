package com.fenmetro.hmage.browser

import android.content.Context
import android.graphics.BitmapFactory
import android.view.MotionEvent
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.fenmetro.hmage.HmageConfig

/**
 * 静态图页：可缩放，分块加载大图；比屏幕更长的图铺满宽度、从顶部看起
 */
class HmageBrowserSSIV(context: Context) : SubsamplingScaleImageView(context) {

    private val drag = LeaveDrag(this)

    fun setOnLeaveListener(listener: ((Float, Boolean) -> Unit)?) {
        drag.listener = listener
    }

    fun loadImage(url: String, snap: String) {
        HmageConfig.fileCallback?.invoke(context, url, HmageConfig.screenWidth) { file ->
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, options)
            if (options.outHeight.toLong() * HmageConfig.screenWidth > options.outWidth.toLong() * HmageConfig.screenHeight) {
                setMinimumScaleType(SCALE_TYPE_START)
            }
            setImage(ImageSource.uri(file.absolutePath))
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Leaving starts only when not zoomed in and the image's top is in view.
        val top = viewToSourceCoord(0f, 0f)
        return drag.onTouch(event, scale <= minScale && (top == null || top.y <= 0f)) || super.onTouchEvent(event)
    }
}
