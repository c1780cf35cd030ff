/*
 * Passes a NewsSummary to its listener only for intents whose "action" extra is "summary", reading
 * the summary from the "payload" extra. A null context or intent, another action, or no listener
 * leads to nothing.
 */
package com.brinonia.app.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brinonia.app.models.NewsSummary

class NotificationBroadcast : BroadcastReceiver() {

    private var listener: ((summary: NewsSummary) -> Unit)? = null

    fun setListener(l: (summary: NewsSummary) -> Unit) {
        listener = l
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null)
            return

        when (intent.getStringExtra("action")) {
            "summary" -> {
                listener?.let {
                    // The listener takes a non-null summary, so "summary" intents need a
                    // NewsSummary under "payload".
                    it(intent.getParcelableExtra<NewsSummary>("payload"))
                }
            }
        }

    }

}
