// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent (not served by any registry): records nothing.
package com.umeng.analytics

object MobclickAgent {
    fun onProfileSignIn(userId: String) {}

    fun onProfileSignOff() {}
}
