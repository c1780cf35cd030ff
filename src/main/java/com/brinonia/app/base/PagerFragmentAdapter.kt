/*
 * Pager adapter backed by a growable list of Pager entries. addPage appends, notifies the pager
 * and returns the new count, so the first page returns 1, not index 0. destroyItem does nothing,
 * so pages are not torn down when they leave the range.
 */
package com.brinonia.app.base

import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup
import com.brinonia.app.models.Pager

class PagerFragmentAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val pages: ArrayList<Pager> = arrayListOf()

    override fun getCount(): Int = pages.size

    override fun getPageTitle(position: Int): CharSequence? = pages[position].title

    override fun getItem(position: Int): BaseFragment = pages[position].fragment

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // no op
    }

    fun addPage(page: Pager): Int {
        pages.add(page)
        notifyDataSetChanged()
        return pages.size
    }
}
