/*
 * Inflates the guide screen and raises its bottom image and start button by the navigation-bar
 * height so they clear that bar. bindViews runs on each new inflated view, so the extra margin is
 * added to the margin from the layout file only once per view.
 */
package com.brinonia.app.fragments

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.util.CommonUtils

class GuideFragment : BaseFragment2() {

    private lateinit var fontIV: ImageView
    private lateinit var startLL: LinearLayout

    private fun bindViews(view: View) {

        val backgroundImageView: ImageView = view.findViewById(R.id.fragment_guide_bg)
        fontIV = view.findViewById(R.id.fragment_guide_font)
        startLL = view.findViewById(R.id.fragment_guide_start)

        // Keep the bottom views clear of the navigation bar
        fontIV.apply {
            val lp = layoutParams as ConstraintLayout.LayoutParams
            // Adds to the existing margin: a layout margin of 24px and a 48px navigation bar give
            // 72px. The cast requires the parent to be a ConstraintLayout.
            lp.bottomMargin += CommonUtils.getNavigationBarHeight(this@GuideFragment.context!!)
        }

        startLL.apply {
            val lp = layoutParams as ConstraintLayout.LayoutParams
            lp.bottomMargin += CommonUtils.getNavigationBarHeight(this@GuideFragment.context!!)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_guide, container, false)

        arguments?.getInt("currPage", 0)

        bindViews(view)
        setupListeners()

        return view
    }

    private fun setupListeners() {

    }
}
