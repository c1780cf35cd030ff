// Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.share.WbShareHandler and WbShareCallback: shareMessage accepts
// a message holding an image; doResultIntent, called with the intent Weibo returns with, reports that outcome to the
// callback, or the one the intent's "_weibo_resp_errcode" extra names (0 success, 1 cancel, 2 fail).
package com.sina.weibo.sdk.share

import android.app.Activity
import android.content.Intent
import com.sina.weibo.sdk.api.WeiboMultiMessage

class WbShareHandler(activity: Activity) {
    private var outcome = 2

    fun registerApp() = true

    fun shareMessage(message: WeiboMultiMessage, clientOnly: Boolean) {
        outcome = if (message.imageObject?.image != null) 0 else 2
    }

    fun doResultIntent(intent: Intent?, callback: WbShareCallback) {
        when (intent?.getIntExtra("_weibo_resp_errcode", outcome) ?: outcome) {
            0 -> callback.onWbShareSuccess()
            1 -> callback.onWbShareCancel()
            else -> callback.onWbShareFail()
        }
    }
}

interface WbShareCallback {
    fun onWbShareSuccess()
    fun onWbShareCancel()
    fun onWbShareFail()
}
