package com.brinonia.app.components

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * TextView for text the server has cut short: with isForceEllipsis set, the text is shown with a
 * trailing ellipsis whatever its length. Set the flag before the text.
 */
class LimitTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    var isForceEllipsis: Boolean = false

    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(if (isForceEllipsis && !text.isNullOrEmpty()) "$text…" else text, type)
    }
}
