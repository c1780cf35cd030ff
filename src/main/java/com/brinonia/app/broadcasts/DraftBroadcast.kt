/*
 * Broadcast receiver that hands each context and intent straight to a single listener set through
 * setListener, ignoring broadcasts while none is set.
 */
package com.brinonia.app.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DraftBroadcast : BroadcastReceiver() {

    private var listener: ((context: Context?, intent: Intent?) -> Unit)? = null

    fun setListener(l: (context: Context?, intent: Intent?) -> Unit) {
        listener = l
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        listener?.let {
            it(context, intent)
        }
    }

}
