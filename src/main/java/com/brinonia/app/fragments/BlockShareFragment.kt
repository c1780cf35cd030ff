/*
 * Shows a row of five share targets. Each click first needs a stored login token, then only shows
 * a toast. onCreateView inflates the layout, binds the five text views and attaches the listeners,
 * so the fields are set before any click can arrive. Every handler calls checkLogin first and
 * returns at once when it gets false, because checkLogin has already started the login screen.
 */
package com.brinonia.app.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore

class BlockShareFragment : BaseFragment() {

    private var repostType: Int = ZanmsgRepostSource.ZANMSG.type
    private lateinit var zanwoTV: TextView
    private lateinit var wechatTV: TextView
    private lateinit var weiboTV: TextView
    private lateinit var momentsTV: TextView
    private lateinit var qqTV: TextView

    private fun bindViews(view: View) {
        zanwoTV = view.findViewById(R.id.share_bar_zanwo)
        wechatTV = view.findViewById(R.id.share_bar_wechat)
        weiboTV = view.findViewById(R.id.share_bar_weibo)
        momentsTV = view.findViewById(R.id.share_bar_moments)
        qqTV = view.findViewById(R.id.share_bar_qq)
    }

    private fun setListeners() {
        wechatTV.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if (!checkLogin()) return

                showComingSoon("wechat")
            }
        })

        momentsTV.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if (!checkLogin()) return

                showComingSoon("moments")
            }
        })

        qqTV.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if (!checkLogin()) return

                showComingSoon("qq")
            }
        })

        weiboTV.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if (!checkLogin()) return

                showComingSoon("weibo")
            }
        })

        zanwoTV.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if (!checkLogin()) return

                showComingSoon("zanwo")
            }
        })
    }

    /**
     * A token read from PrefsStore that is empty counts as logged out. In that case this shows a
     * toast, starts AuthActivity with FLAG_ACTIVITY_CLEAR_TOP and returns false. Any non-empty
     * token returns true with no further check.
     */
    private fun checkLogin(): Boolean {
        if (PrefsStore.getString(context, "token").isEmpty()) {
            DialogUtils.showToast(context, "未登录，请先登录")
            Intent(context, AuthActivity::class.java).apply {
                // With CLEAR_TOP, if AuthActivity is already in the task, the activities above it
                // are closed and that instance comes to the front, so a second copy is not
                // stacked.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(this)
            }

            return false
        }

        return true;
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_block_share, container, false)
        bindViews(view)
        setListeners()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This is public and does no login check of its own. The bar's handlers reach it only after
     * checkLogin has passed.
     */
    fun showComingSoon(type: String) {
        DialogUtils.showToast(context, "即将到来")
    }
}
