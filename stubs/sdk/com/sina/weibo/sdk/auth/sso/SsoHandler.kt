// Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.auth.sso.SsoHandler. The app never starts a Weibo sign-in
// (authorize is not called), so there is no listener to hand a result to and authorizeCallBack does nothing.
package com.sina.weibo.sdk.auth.sso

import android.content.Intent

class SsoHandler {
    fun authorizeCallBack(requestCode: Int, resultCode: Int, data: Intent?) {}
}
