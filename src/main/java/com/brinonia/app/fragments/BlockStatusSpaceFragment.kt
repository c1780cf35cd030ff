/*
 * Gives a view the status-bar height and a background color so it can serve as a status-bar spacer
 * in a layout. When the fragment is declared in XML, onInflate reads the backgroundColor attribute
 * before onCreateView runs. onCreateView then sets the height and chooses between that color and
 * the global background. Afterwards, setSpaceStyle can change the color and alpha, but only once
 * spaceView exists.
 */
package com.brinonia.app.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.util.CommonUtils

class BlockStatusSpaceFragment : BaseFragment2() {

    /**
     * Stays transparent when the fragment is created in code, because onInflate runs only for
     * fragments declared in a layout.
     */
    private var backgroundColor: Int? = Color.TRANSPARENT

    private var spaceView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_block_status_space, container, false)
        spaceView = view.findViewById(R.id.statusSpaceView)
        spaceView?.apply {
            // Replaces the view's params with full width and the status-bar height from
            // CommonUtils, truncated by toInt.
            val statusBarHeight = CommonUtils.getStatusBarHeight(this@BlockStatusSpaceFragment.context!!).toInt()
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight)
        }

        // White (the attribute default) or transparent (no attribute) falls back to the global background
        if (backgroundColor == Color.WHITE || backgroundColor == Color.TRANSPARENT) {
            spaceView?.setBackgroundColor(ResourcesCompat.getColor(context!!.resources, R.color.global_bg, null))
        } else {
            spaceView?.setBackgroundColor(backgroundColor!!)
        }

        return view
    }

    override fun onInflate(context: Context?, attrs: AttributeSet?, savedInstanceState: Bundle?) {
        val styledAttrs = context?.obtainStyledAttributes(attrs, R.styleable.BlockStatusSpaceFragment)
        // An absent attribute yields Color.WHITE, which onCreateView treats the same as
        // transparent, so in both cases the global background is used.
        backgroundColor = styledAttrs?.getColor(R.styleable.BlockStatusSpaceFragment_backgroundColor, Color.WHITE)
        // Frees the TypedArray once the color has been read; nothing may read from it after this.
        styledAttrs?.recycle()

        super.onInflate(context, attrs, savedInstanceState)
    }

    /**
     * A colorRes of -1 keeps the current color, while alpha is always applied, so
     * setSpaceStyle(alpha = 0.5) halves the opacity and keeps the color. Calls made before
     * onCreateView change nothing, because spaceView is still null.
     */
    fun setSpaceStyle(@ColorRes colorRes: Int = -1, alpha: Double = 1.0) {
        if (context != null) {
            if (colorRes != -1) {
                spaceView?.apply {
                    setBackgroundColor(ContextCompat.getColor(this@BlockStatusSpaceFragment.context!!, colorRes))
                }
            }
            spaceView?.alpha = alpha.toFloat()
        }
    }
}
