/*
 * Fragment for the recommended follow page. onCreateView inflates its layout and hands the root to
 * setupViews and setupListeners, whose bodies are empty, before returning it.
 */
package com.brinonia.app.pages.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment2

class RecommendFollowFragment : BaseFragment2() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passing false keeps the view detached so the pager can add it to the container.
        val view = inflater.inflate(R.layout.fragment_auth_recommend_follow, container, false)
        setupViews(view)
        setupListeners(view)
        return view
    }


    private fun setupViews(view: View) {
    }

    private fun setupListeners(view: View) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
