/*
 * Inflates the search history layout and then calls the bind, listener and data steps in order.
 * Every one of those steps, and the lazy-load hook too, has an empty body.
 */
package com.brinonia.app.pages.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment2

class SearchHistoryFragment : BaseFragment2() {
    private fun bindViews(view: View) {}
    private fun initListeners() {}

    override fun loadLazyData() {}

    private fun initData() {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View? = inflater.inflate(R.layout.fragment_search_history, container, false);
        // Inflate returns the layout's root view here, so the non-null assertion holds.
        bindViews(view!!)
        initListeners()
        initData()
        return view;
    }
}
