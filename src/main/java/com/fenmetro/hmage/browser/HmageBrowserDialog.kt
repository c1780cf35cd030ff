package com.fenmetro.hmage.browser

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * 全屏图片浏览：args 为 list（图片地址）、snaps、start（起始页）
 */
class HmageBrowserDialog : DialogFragment() {

    private var closeListener: (() -> Unit)? = null
    private var imageAction: ((String, Int) -> Unit)? = null

    // 关闭时回调
    fun close(listener: () -> Unit) {
        closeListener = listener
    }

    // 长按图片时回调
    fun setOnImageAction(listener: (src: String, idx: Int) -> Unit) {
        imageAction = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val pager = ViewPager(inflater.context)
        pager.setBackgroundColor(Color.BLACK)
        val adapter = ImageBrowserAdapter(arguments?.getStringArrayList("list") ?: ArrayList(), arguments?.getStringArrayList("snaps") ?: ArrayList())
        adapter.setOnItemClickListener { _, _ -> dismiss() }
        adapter.setOnItemLongClickListener { src, idx -> imageAction?.invoke(src, idx) }
        // 下拉时背景随之变淡，松手时拉过五分之一则关闭
        adapter.setOnLeaveListener { offset, dragging ->
            if (!dragging && offset > 0.2f) dismiss()
            else pager.background.alpha = if (dragging) (255 * (1 - offset)).toInt() else 255
        }
        pager.adapter = adapter
        pager.currentItem = arguments?.getInt("start") ?: 0
        return pager
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        closeListener?.invoke()
    }
}
