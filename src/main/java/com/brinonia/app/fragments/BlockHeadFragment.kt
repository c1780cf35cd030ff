/*
 * Header bar with back text, title, optional end button and menu icon, whose text and colors come
 * from XML attributes. When the fragment is declared in a layout, onInflate runs before
 * onCreateView and copies styleable values into fields. bindViews then applies those fields to the
 * looked-up views. A back tap runs backListener, or finishes the activity if none is set. An end
 * tap runs endListener.
 */
package com.brinonia.app.fragments

import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment2

/**
 * 头部模块
 */
class BlockHeadFragment : BaseFragment2() {

    private lateinit var backView: TextView
    private lateinit var endView: TextView
    private lateinit var titleView: TextView
    private lateinit var menuView: ImageView
    private lateinit var boxLayout: ConstraintLayout


    /**
     * Stay empty when the fragment is not inflated from XML or when the attribute is missing.
     */
    private var backText: String = ""
    private var titleText: String = ""
    private var endText: String = ""

    /**
     * Nullable because onInflate assigns the result of a safe call on the TypedArray.
     */
    private var endTextColor: Int? = 0x0
    /**
     * 背景颜色
     */
    private var backgroundColor: Int? = 0x0
    /**
     * False hides the menu icon in bindViews.
     */
    private var menuVisible: Boolean? = false

    private fun bindClickListeners() {
        backView.setOnClickListener {
            // With no listener, invoke?. yields null and the Elvis branch finishes the activity; a
            // set listener returns Unit, which is non-null, so finish is skipped.
            backListener?.invoke() ?: activity?.finish()
        }

        endView.setOnClickListener {
            endListener?.invoke()
        }
    }

    private fun bindViews(view: View) {
        boxLayout = view.findViewById(R.id.head_box)
        backView = view.findViewById(R.id.head_back)
        titleView = view.findViewById(R.id.head_title)
        endView = view.findViewById(R.id.head_end)
        menuView = view.findViewById(R.id.head_menu)

        // 根据布局属性初始化UI
        titleView.text = titleText
        endView.text = endText
        backView.text = backText
        // Shown only for non-empty text that is not the literal "null"; for example "" or "null"
        // gives GONE.
        endView.visibility = if (endText.isNotEmpty() && endText != "null") View.VISIBLE else View.GONE
        menuView.visibility = if(menuVisible!!)
            View.VISIBLE
            else
                View.GONE
        endView.setTextColor(endTextColor!!)

        // 为没有指定背景颜色的修复错误
        if (backgroundColor == 0x0) {
            // Without a context the box keeps whatever background the layout gives it.
            context?.let {
                boxLayout.setBackgroundColor(
                    ResourcesCompat.getColor(it.resources, R.color.colorMask, null)
                )
            }
        } else {
            boxLayout.setBackgroundColor(backgroundColor!!)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.block_head_layout, container, false)
        bindViews(view)
        bindClickListeners()
        return view
    }

    /**
     * Runs before onCreateView for XML-declared fragments, so the fields are filled by the time
     * bindViews reads them.
     */
    override fun onInflate(context: Context?, attrs: AttributeSet?, savedInstanceState: Bundle?) {
        val styleable: TypedArray? =
            context?.obtainStyledAttributes(attrs, R.styleable.BlockHeadFragment)

        // Attributes are read by index within the BlockHeadFragment styleable, so these indices
        // must match its declared order; missing text becomes "".
        backText = styleable?.getText(0)?.toString() ?: ""
        titleText = styleable?.getText(4)?.toString() ?: ""
        endText = styleable?.getText(2)?.toString() ?: ""
        // A missing attribute yields the given default; a null context leaves the whole chain
        // null.
        endTextColor = styleable?.getColor(3, -0x1)
        backgroundColor = styleable?.getColor(1, 0x0)
        // Reads must finish before recycle, since a recycled TypedArray may not be used again.
        styleable?.recycle()

        super.onInflate(context, attrs, savedInstanceState)
    }

    /**
     * 设置头部按钮样式
     */
    fun setEndStyle(enter: String = endText, colorRes: Int) {
        // Needs the fragment attached for resources and the views bound; enter defaults to the
        // current endText. Visibility is not touched, so an end view hidden by bindViews stays
        // hidden.
        endView.setTextColor(ResourcesCompat.getColor(resources, colorRes, null))
        endView.text = enter
    }


    private var backListener: (() -> Unit)? = null
    private var endListener: (() -> Unit)? = null
    /**
     * 设置返回按钮监听器
     */
    fun setBackListener(listener: () -> Unit) {
        this.backListener = listener
    }
    /**
     * 设置右侧按钮事件监听器
     */
    fun setEndListener(listener: () -> Unit) {
        this.endListener = listener
    }
    /**
     * 当View销毁时
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
