// Stand-in for Umeng push's com.umeng.message.PushAgent (not served by any registry): there is no push channel, so
// onAppStart records nothing.
package com.umeng.message

import android.content.Context

class PushAgent private constructor() {
    fun onAppStart() {}

    companion object {
        private val agent = PushAgent()

        fun getInstance(context: Context) = agent
    }
}
