// Stand-in for Umeng push's com.umeng.message.UmengNotifyClickActivity: an Activity whose onMessage a subclass
// overrides to read a tapped notification. There is no push channel, so nothing calls it.
package com.umeng.message

import android.app.Activity
import android.content.Intent

open class UmengNotifyClickActivity : Activity() {
    open fun onMessage(intent: Intent?) {}
}
