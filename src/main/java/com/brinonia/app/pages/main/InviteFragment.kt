/*
 * Shows an invite poster and code, and lets the user copy the code or share the poster image.
 * onCreateView assigns the views, binds the click handlers and then starts two independent
 * requests. One request fetches the invite code into both a label and the inviteCode field, and
 * the other fetches the poster bitmap into posterBitmap. The click handlers read these fields, so
 * taps are ignored until the matching request has succeeded. Each share shows a loading dialog
 * that the share callback dismisses, and it reports failure with a toast.
 */
package com.brinonia.app.pages.main

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.models.SearchType
import com.brinonia.app.pages.search.SearchActivity
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ShareHelper

class InviteFragment : BaseFragment2() {
    private lateinit var searchIV: ImageView
    private lateinit var inviteIV: ImageView
    private lateinit var inviteCodeTV: TextView
    private lateinit var qqTV: TextView
    private lateinit var wechatTV: TextView
    /**
     * This is reassigned on every share tap before the share call, so the callback dismisses the
     * dialog from the latest tap.
     */
    private lateinit var loader: Dialog

    /**
     * The field stays empty until fetchInviteCode succeeds.
     */
    private var inviteCode: String = ""
    /**
     * The field stays null until the poster request succeeds.
     */
    private var posterBitmap: Bitmap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_invite, container, false)
        initViews(view)
        bindClicks()
        markViewCreated()
        // The data load comes after initViews, because its callbacks write to inviteCodeTV.
        loadInviteData()
        return view

    }

    private fun initViews(view: View) {
        searchIV = view.findViewById(R.id.invite_search)
        inviteIV = view.findViewById(R.id.invite_poster_img)
        inviteCodeTV = view.findViewById(R.id.invite_poster)
        qqTV = view.findViewById(R.id.invite_share_qq)
        wechatTV = view.findViewById(R.id.invite_share_wechat)

        // Shrink the poster on small screens
        if (CommonUtils.getScreenHeight() < 1000) {
            // The existing params object is changed in place, which takes effect because the view
            // has not been laid out yet, and the new height is 350dp converted to pixels for this
            // context.
            val params = inviteIV.layoutParams as ConstraintLayout.LayoutParams
            params.height = CommonUtils.dipToPixels(context!!, 350f)
        }
    }

    private fun bindClicks() {
        searchIV.setOnClickListener {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra("searchType", SearchType.USERS.type)
            startActivity(intent)
        }

        inviteIV.setOnClickListener {
            // A tap before the code has loaded does nothing.
            if (inviteCode != "") {
                copyToClipboard(inviteCode)
            }
        }

        qqTV.setOnClickListener {
            // Without a loaded poster, the handler returns before any dialog is shown.
            val poster = posterBitmap ?: return@setOnClickListener
            loader = DialogUtils.showLoadingDialog(context!!, "分享中")
            // The callback gets a success flag, and the dialog is dismissed whether or not sharing
            // succeeded.
            ShareHelper.shareBitmapToQq(activity!!, poster, {
                loader.dismiss()
                if (!it) {
                    DialogUtils.showToast(context, "分享失败")
                }
            })
        }

        wechatTV.setOnClickListener {
            val poster = posterBitmap ?: return@setOnClickListener
            loader = DialogUtils.showLoadingDialog(context!!, "分享中")
            ShareHelper.shareImage(context!!, poster, 0, {
                loader.dismiss()
                if (!it) {
                    DialogUtils.showToast(context, "分享失败")
                }
            })
        }
    }

    private fun loadInviteData() {
        // When the fragment has no context, neither request is made.
        if (context != null) {
            UserRepository.fetchInviteCode(context!!, {
                inviteCodeTV.text = it
                inviteCode = it
            }, {
                if (it.second.isNotEmpty()) {
                    DialogUtils.showToast(context, it.second)
                } else if (!DialogUtils.handleErrorCode(context, it.first)) {
                    DialogUtils.showToast(context, "获取失败：${it.first}")
                }
            })

            // This request handles its errors the same way as the code request, and the two may
            // each show their own toast.
            ApiClient.loadImage(context, "/user/inv_img", {
                posterBitmap = it
            }, {
                if (it.second.isNotEmpty()) {
                    DialogUtils.showToast(context, it.second)
                } else if (!DialogUtils.handleErrorCode(context, it.first)) {
                    DialogUtils.showToast(context, "获取失败：${it.first}")
                }
            })
        }
    }
}
