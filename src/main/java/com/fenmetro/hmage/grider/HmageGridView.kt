/*
 * Shows a list of image URL strings as a grid of HmageGridItemView children, rebuilding every
 * child each time items is assigned. Layout uses itemSpace and limit, read from styled attributes
 * in the constructors, to pick the column count, cell size and gaps. Items should be assigned only
 * once layoutParams is a MarginLayoutParams, because layoutItems casts it. The click listener is
 * looked up at click time, so it may be set before or after items.
 */
package com.fenmetro.hmage.grider

import android.content.Context
import android.util.AttributeSet
import android.widget.GridLayout
import com.fenmetro.hmage.HmageConfig
import com.fenmetro.hmage.R

class HmageGridView : GridLayout {

    var itemSpace: Float = 0f
    var limit: Float = 0f
    private var onImageClickListener: ((Position: Int) -> Unit)? = null

    /**
     * Only assigning a new list triggers a relayout; changing the existing list in place does not.
     */
    var items: ArrayList<String> = arrayListOf()
        set(value) {
            field = value
            layoutItems()
        }

    constructor(context: Context, attr: AttributeSet, defStyle: Int): super(context,attr,defStyle){
        applyAttributes(attr,defStyle)
    }
    constructor(context: Context, attr: AttributeSet): super(context,attr){
        applyAttributes(attr,0)
    }

    fun setOnImageClickListener(listener: ((Position: Int) -> Unit)?){
        onImageClickListener = listener
    }

    private fun layoutItems() {
        // An empty list returns early and leaves any existing children in place.
        if (items.isEmpty())
            return

        removeAllViews()

        // Available width minus two gaps, split into thirds: with no limit, screenWidth 1080,
        // margins 20 and 20, and itemSpace 10, this gives 1020, so sideSize is 340.
        val mWidth = ((if( limit > 0 )
                            limit else HmageConfig.screenWidth.toFloat()) -
                        (layoutParams as MarginLayoutParams).marginStart -
                        (layoutParams as MarginLayoutParams).marginEnd
                        ) - 2*itemSpace
        var sideSize = (mWidth / 3f)

        // Gaps are dropped only for a lone item when no limit is set.
        val iSpace = if(limit == 0f && items.size == 1) 0 else itemSpace.toInt()

        when (items.size) {
            1 -> {
                columnCount = 1
                // a single item gets no fixed side size
                sideSize = 0f
            }
            2,4 -> {
                columnCount = 2
                // With no limit, each cell is half the margin-reduced screen width less one gap;
                // otherwise it is 1.2 times the three-column size.
                sideSize = if(limit == 0f) (HmageConfig.screenWidth - (layoutParams as MarginLayoutParams).marginStart - (layoutParams as MarginLayoutParams).marginEnd - iSpace)/2f else sideSize*1.2f
            }
            else -> {
                columnCount = 3
            }
        }

        for(i in items.indices){
            val hgi = HmageGridItemView(context)
            val hgi_params = LayoutParams()
            // Four items wrap every two cells, so only the second column gets a left gap; every
            // other count uses the three-column rule.
            if(items.size == 4){
                hgi_params.leftMargin = if(i%2 == 0) 0 else iSpace
            }
            else{
                hgi_params.leftMargin = if(i%3 == 0) 0 else iSpace
            }
            // Cells past the first row get a top gap.
            if(i >= columnCount){
                hgi_params.topMargin = iSpace
            }
            hgi.layoutParams = hgi_params

            hgi.setMaxHeight(limit*0.7f)
            hgi.setMaxWidth(limit*0.7f)
            hgi.setMinSize(70f)
            hgi.setMyHeight(sideSize)
            hgi.setMyWidth(sideSize)
            hgi.setUrl(items[i])
            // The lambda captures the loop index, so the listener receives this item's position in
            // items.
            hgi.setOnClickListener {
                onImageClickListener?.invoke(i)
            }

            addView(hgi)
        }
    }

    private fun applyAttributes(set: AttributeSet,defStyle: Int){

        // The TypedArray must be recycled after the two dimensions are read.
        val a = context.obtainStyledAttributes(set, R.styleable.HmageGridView,defStyle,0)

        itemSpace = a.getDimension(R.styleable.HmageGridView_itemSpace,itemSpace)
        limit = a.getDimension(R.styleable.HmageGridView_limit,limit)

        a.recycle()

    }

}
