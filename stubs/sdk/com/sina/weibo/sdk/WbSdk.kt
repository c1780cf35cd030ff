// Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.WbSdk (not served by any registry): install has nothing to set
// up, as the stand-in Weibo needs no app key check.
package com.sina.weibo.sdk

import android.content.Context
import com.sina.weibo.sdk.auth.AuthInfo

object WbSdk {
    fun install(context: Context, authInfo: AuthInfo) {}
}
