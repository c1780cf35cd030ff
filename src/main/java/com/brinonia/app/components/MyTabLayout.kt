/*
 * TabLayout whose tabs each show a TextView inflated from item_tab and filled with the tab's text,
 * in place of the default tab view; each constructor also obtains and recycles its MyTabLayout
 * styled attributes.
 */
package com.brinonia.app.components

import android.content.Context
import android.support.design.widget.TabLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import com.brinonia.app.R

class MyTabLayout : TabLayout {
    constructor(context: Context) : super(context) {
        readStyledAttributes(null, 0)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        readStyledAttributes(attributeSet, 0)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        readStyledAttributes(attributeSet, defStyleAttr)
    }

    private fun readStyledAttributes(attributeSet: AttributeSet?, defStyleAttr: Int) {
        val a = context.obtainStyledAttributes(attributeSet, R.styleable.MyTabLayout, defStyleAttr, 0)
        a.recycle()
    }

    override fun addTab(tab: Tab, setSelected: Boolean) {
        // Inflating with a null root drops the root's layout params; the cast throws
        // ClassCastException unless item_tab's root is a TextView.
        val tabView = LayoutInflater.from(context).inflate(R.layout.item_tab, null) as TextView
        tabView.text = tab.text
        // Set before super.addTab so the custom view is already in place when the tab is added.
        tab.customView = tabView
        super.addTab(tab, setSelected)
    }
}
