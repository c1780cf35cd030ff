/*
 * Shows the user's mei count and links to search and to a detail page. onCreateView inflates the
 * layout, and initViews looks up the views and starts an asynchronous UserRepository.fetchMei
 * request whose callbacks fill in the count or report an error. bindClicks then attaches listeners
 * that start SearchActivity or MeiDetailActivity. When the fragment is destroyed, the optional
 * broadcast receiver is unregistered from the host activity if one was set.
 */
package com.brinonia.app.pages.main

import android.content.Intent
import android.os.Bundle
import android.support.constraint.Group
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.broadcasts.AuthorInfoBroadCast
import com.brinonia.app.models.SearchType
import com.brinonia.app.pages.home.MeiDetailActivity
import com.brinonia.app.pages.search.SearchActivity
import com.brinonia.app.api.UserRepository
import com.brinonia.app.util.DialogUtils
import pl.droidsonroids.gif.GifImageView

class HomeMeiFragment : BaseFragment2() {
    private lateinit var searchGP: Group
    private lateinit var meiGif: GifImageView
    private lateinit var meiTV: TextView

    private var authorInfoReceiver: AuthorInfoBroadCast? = null

    override fun onDestroy() {
        super.onDestroy()
        // The null check skips unregistering when no receiver was set, and activity?. also skips
        // it once the fragment is detached.
        if (null != authorInfoReceiver) {
            activity?.unregisterReceiver(authorInfoReceiver)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_home_mei, container, false)
        // initViews must run before bindClicks, because bindClicks reads the lateinit views that
        // initViews assigns.
        initViews(view)
        bindClicks()
        markViewCreated()
        return view

    }

    private fun initViews(view: View) {
        searchGP = view.findViewById(R.id.home_search_group)
        meiGif = view.findViewById(R.id.home_mei_gif)
        meiTV = view.findViewById(R.id.home_mei_num)

        UserRepository.fetchMei(context, true, {
            // The count arrives as a string and is parsed only for the check, so "0" or "-2" shows
            // the "_ _" placeholder while "15" is shown unchanged.
            meiTV.text = if (it.toDouble() <= 0) {
                "_ _"
            } else {
                it
            }
        }, { error ->
            if (error.second.isNotEmpty()) {
                // The error pair holds a code in first and a message in second, and a non-empty
                // server message is shown as it is.
                DialogUtils.showToast(context, error.second)
            } else if (!DialogUtils.handleErrorCode(context, error.first)) {
                // This toast with the raw code is shown only when handleErrorCode returns false.
                DialogUtils.showToast(context, "获取失败：${error.first}")
            }
        })
    }

    private fun bindClicks() {
        // Every view whose id the constraint Group references gets the same listener, so tapping
        // any part of the search area opens the same search.
        searchGP.referencedIds.forEach {
            searchGP.rootView.findViewById<View>(it).setOnClickListener {
                val intent = Intent(context, SearchActivity::class.java)
                intent.putExtra("searchType", SearchType.ZANS.type)
                startActivity(intent)
            }
        }

        meiGif.setOnClickListener {
            val intent = Intent(context, MeiDetailActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
