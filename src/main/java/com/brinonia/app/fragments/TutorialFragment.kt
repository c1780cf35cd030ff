/*
 * Shows a tutorial image and reports a tap on it through a callback that the host supplies with
 * setCompletionListener.
 */
package com.brinonia.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment2

class TutorialFragment : BaseFragment2() {

    private fun bindViews(view: View) {

        val contentImageView: ImageView = view.findViewById(R.id.fragment_tutorial_content)
        // Reads completionListener at tap time, so a listener set after the view is created still
        // receives taps.
        contentImageView.setOnClickListener { completionListener?.invoke() }
    }

    /**
     * Null until setCompletionListener is called; taps before that do nothing.
     */
    private var completionListener: (() -> Unit)? = null

    fun setCompletionListener(listener: (() -> Unit)) {
        completionListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tutorial, container, false)

        arguments?.getInt("currPage", 0)

        bindViews(view)
        setupListeners()

        return view
    }

    private fun setupListeners() {

    }
}
