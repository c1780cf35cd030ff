package com.fenmetro.hmage.browser

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.fenmetro.hmage.HmageConfig

/**
 * GIF 页：取得文件后播放；拖动时 ignoreLong 为 true
 */
class HmageBrowserGif(context: Context) : ImageView(context) {

    var ignoreLong = false
    private val drag = LeaveDrag(this)

    fun setOnLeaveListener(listener: ((Float, Boolean) -> Unit)?) {
        drag.listener = listener
    }

    fun loadImage(url: String, snap: String) {
        // Glide plays a GIF file and shows any other image plainly.
        HmageConfig.fileCallback?.invoke(context, url, HmageConfig.screenWidth) { Glide.with(this).load(it).into(this) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        ignoreLong = drag.onTouch(event, true)
        return ignoreLong || super.onTouchEvent(event)
    }
}

/**
 * Dragging a page down to leave the browser: reports the share of the page height dragged, with true
 * while dragging and false on release.
 */
internal class LeaveDrag(private val view: View) {

    var listener: ((Float, Boolean) -> Unit)? = null
    private var downY = 0f
    private var dragging = false

    fun onTouch(event: MotionEvent, canStart: Boolean): Boolean {
        val dy = event.rawY - downY
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.rawY
            MotionEvent.ACTION_MOVE -> if (dragging || canStart && event.pointerCount == 1 && dy > ViewConfiguration.get(view.context).scaledTouchSlop) {
                if (!dragging) view.cancelLongPress()
                dragging = true
                view.translationY = Math.max(dy, 0f)
                listener?.invoke(view.translationY / view.height, true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                listener?.invoke(view.translationY / view.height, false)
                view.translationY = 0f
                return true
            }
        }
        return dragging
    }
}
