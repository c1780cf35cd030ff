/*
 * Shows text with at most one icon beside it, read from the itv_ layout attributes or set through
 * the setters, and drawn as a square of iconSize pixels. Each constructor calls loadAttributes,
 * which stores the size and the four resource ids and then calls applyCompoundDrawables to attach
 * a single drawable. Each side setter resets the other three ids to -1 before reapplying, so after
 * a setter only that side is set. When a left drawable exists, onDraw shifts the canvas so the
 * icon and text sit centred as one block.
 */
package com.brinonia.app.components

import android.content.Context
import android.graphics.Canvas
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import com.brinonia.app.R

class ImageTextView : AppCompatTextView {
    /**
     * Edge length in pixels of the square icon bounds; it stays 0 unless itv_iconSize or
     * setIconSize gives a value, which leaves the icon with empty bounds.
     */
    private var iconSize = 0F

    /**
     * Drawable resource ids for each side, with -1 meaning unset; applyCompoundDrawables treats
     * any value not above 0 as unset.
     */
    private var iconStartRes = -1

    private var iconEndRes = -1

    private var iconTopRes = -1

    private var iconBottomRes = -1

    constructor(context: Context) : super(context) {
        loadAttributes(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        loadAttributes(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        loadAttributes(attrs, defStyleAttr)
    }

    private fun loadAttributes(attrs: AttributeSet?, defStyle: Int) {
        // Reads the itv_ attributes with defStyle as the default style attribute and no default
        // style resource; each lookup below falls back to the field's current value when the
        // attribute is absent.
        val a = context.obtainStyledAttributes(attrs, R.styleable.ImageTextView, defStyle, 0)

        iconSize = a.getDimension(R.styleable.ImageTextView_itv_iconSize, iconSize)

        iconStartRes = a.getResourceId(R.styleable.ImageTextView_itv_startIcon, iconStartRes)
        iconEndRes = a.getResourceId(R.styleable.ImageTextView_itv_endIcon, iconEndRes)
        iconTopRes = a.getResourceId(R.styleable.ImageTextView_itv_topIcon, iconTopRes)
        iconBottomRes = a.getResourceId(R.styleable.ImageTextView_itv_bottomIcon, iconBottomRes)

        // The TypedArray is released before the drawables are applied and must not be read after
        // this.
        a.recycle()
        applyCompoundDrawables()
    }

    /**
     * Resizes the drawables already attached to an iconSize square; null slots are skipped.
     */
    private fun updateDrawableBounds() {
        for (d in compoundDrawables) {
            d?.setBounds(0, 0, iconSize.toInt(), iconSize.toInt())
        }
    }

    // Only one icon is shown: the first set one in start, end, top, bottom order.
    private fun applyCompoundDrawables() {
        if (iconStartRes > 0) {
            val start = ContextCompat.getDrawable(context, iconStartRes)
            start?.setBounds(0, 0, iconSize.toInt(), iconSize.toInt())
            setCompoundDrawables(start, null, null, null)
            return
        }

        if (iconEndRes > 0) {
            val end = ContextCompat.getDrawable(context, iconEndRes)
            end?.setBounds(0, 0, iconSize.toInt(), iconSize.toInt())
            setCompoundDrawables(null, null, end, null)
            return
        }

        if (iconTopRes > 0) {
            val top = ContextCompat.getDrawable(context, iconTopRes)
            top?.setBounds(0, 0, iconSize.toInt(), iconSize.toInt())
            setCompoundDrawables(null, top, null, null)
            return
        }

        if (iconBottomRes > 0) {
            val bottom = ContextCompat.getDrawable(context, iconBottomRes)
            bottom?.setBounds(0, 0, iconSize.toInt(), iconSize.toInt())
            setCompoundDrawables(null, null, null, bottom)
            return
        }

        // Reached when no id is above 0, so all four slots are cleared.
        setCompoundDrawables(null, null, null, null)
    }


    override fun onDraw(canvas: Canvas) {
        val drawable = compoundDrawables[0] // Drawable left

        // Center the left icon together with the text horizontally
        if (drawable != null) {
            // Measures the whole text as one run with the view's paint, so the centring assumes a
            // single line.
            val textWidth = paint.measureText(text.toString())
            val drawablePadding = compoundDrawablePadding
            // This uses the drawn bounds width, not intrinsicWidth. Example: width 300, text 100,
            // icon 24, padding 8 gives a content width of 132 and a shift of 84.
            val contentWidth = textWidth + drawable.bounds.width() + drawablePadding
            // Half the spare width is the left offset of the block; super.onDraw then draws both
            // the icon and the text inside the shifted canvas.
            canvas.translate((width - contentWidth) / 2, 0F)
        }

        super.onDraw(canvas)
    }


    fun getIconSize(): Float = iconSize

    fun getIconStartRes(): Int = iconStartRes

    fun getIconEndRes(): Int = iconEndRes

    fun getIconTopRes(): Int = iconTopRes

    fun getIconBottomRes(): Int = iconBottomRes

    /**
     * Storing the size alone leaves attached drawables at their old bounds, so their bounds are
     * updated here and the same drawables are set again so the view lays out with the new size.
     */
    fun setIconSize(iconSize: Float) {
        this.iconSize = iconSize

        updateDrawableBounds()
        val d = compoundDrawables
        setCompoundDrawables(d[0], d[1], d[2], d[3])
    }

    /**
     * Clearing the other three ids makes applyCompoundDrawables pick this side; a res of 0 or less
     * leaves the view with no icon.
     */
    fun setIconStartRes(res: Int) {
        iconStartRes = res
        iconEndRes = -1
        iconTopRes = -1
        iconBottomRes = -1

        applyCompoundDrawables()
    }

    fun setIconEndRes(res: Int) {
        iconEndRes = res
        iconStartRes = -1
        iconTopRes = -1
        iconBottomRes = -1

        applyCompoundDrawables()
    }

    fun setIconTopRes(res: Int) {
        iconTopRes = res
        iconEndRes = -1
        iconStartRes = -1
        iconBottomRes = -1

        applyCompoundDrawables()
    }

    fun setIconBottomRes(res: Int) {
        iconBottomRes = res
        iconEndRes = -1
        iconTopRes = -1
        iconStartRes = -1

        applyCompoundDrawables()
    }
}
