/*
 * Checks how HmageGridView lays out images. The column count depends on the image count. Cells are
 * spaced by itemSpace, and the view reports a tap by the cell's index. Setting items rebuilds the
 * children, so columnCount and child layout params are read after each assignment.
 */
package com.fenmetro.hmage.grider

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import com.fenmetro.hmage.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HmageGridViewTest {
    @Test
    fun laysOutColumnsWithSpaceAndReportsTaps() {
        val ctx = RuntimeEnvironment.getApplication()
        // Sets 10px of item space between cells and a 300px limit.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.itemSpace, "10px").addAttribute(R.attr.limit, "300px").build()
        val grid = HmageGridView(ctx, attrs)
        FrameLayout(ctx).addView(grid, ViewGroup.MarginLayoutParams(-2, -2))
        var tapped = -1
        grid.setOnImageClickListener { tapped = it }

        val columns = listOf(1, 2, 3, 4, 5, 9).map { n -> grid.items = ArrayList((1..n).map { "http://i/$it.jpg" }); grid.columnCount }
        // One to three images fill a single row, four form a 2 by 2 square, and five or nine use
        // three columns.
        assertEquals(listOf(1, 2, 3, 2, 3, 3), columns)
        val margins = (0 until 9).map { (grid.getChildAt(it).layoutParams as GridLayout.LayoutParams).let { p -> p.leftMargin to maxOf(p.topMargin, 0) } }
        // Only cells after the first in a row get the left space, and only rows after the first
        // get the top space. maxOf turns any negative default top margin into 0.
        assertEquals(listOf(0 to 0, 10 to 0, 10 to 0, 0 to 10, 10 to 10), margins.take(5))

        grid.items = arrayListOf("http://i/1.jpg", "http://i/2.jpg", "http://i/3.jpg", "http://i/4.jpg")
        grid.measure(0, 0)
        assertEquals(112, grid.getChildAt(3).measuredWidth)
        grid.getChildAt(3).performClick()
        // The fourth cell reports index 3.
        assertEquals(3, tapped)
    }
}
