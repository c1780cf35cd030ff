/*
 * Shows the home screen for a signed-out user, whose only action is a login button that opens
 * AuthActivity. bindViews must run before setupListeners because loginTV is lateinit.
 */
package com.brinonia.app.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.pages.auth.AuthActivity

class NoLoginHomeFragment : BaseFragment2() {

    private lateinit var loginTV: TextView

    private fun bindViews(view: View) {

        loginTV = view.findViewById(R.id.home_login_btn)

    }

    private fun setupListeners() {

        loginTV.setOnClickListener {
            val intent = Intent(context, AuthActivity::class.java)
            // If an AuthActivity is already in the task, the activities above it are closed and
            // that instance is reused instead of another being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_no_login_home, container, false)

        bindViews(view)
        setupListeners()

        return view
    }
}
