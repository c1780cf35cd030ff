// Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.auth.AuthInfo: the app key, redirect URL and scope handed to
// WbSdk.install.
package com.sina.weibo.sdk.auth

import android.content.Context

class AuthInfo(context: Context, appKey: String, redirectUrl: String, scope: String)
