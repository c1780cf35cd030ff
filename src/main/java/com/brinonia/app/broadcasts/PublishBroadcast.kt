/*
 * Signals that something was published. send broadcasts an intent with action "publish" carrying
 * an int "type", and the receiver dispatches on that type to the zanmsg or article listener.
 * setListener installs one lambda for both, so either type triggers it.
 */
package com.brinonia.app.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brinonia.app.models.ZanmsgRepostSource

class PublishBroadcast: BroadcastReceiver() {

    companion object {
        fun send(context: Context, type: Int) {
            val intent = Intent("publish").apply {
                putExtra("type", type)
            }
            context.sendBroadcast(intent)
        }
    }

    private var zanmsgListener: (() -> Unit)? = null
    private var articleListener: (() -> Unit)? = null

    fun setListener(listener: (() -> Unit)) {
        // Both slots get the same lambda, so a later call replaces it for both types.
        this.zanmsgListener = listener
        this.articleListener = listener
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent gives a null type and a missing extra gives -1; both skip the ZANMSG and
        // ARTICLE branches unless a type value equals -1.
        val type = intent?.getIntExtra("type", -1)
        when (type) {
            ZanmsgRepostSource.ZANMSG.type -> {
                zanmsgListener?.let { it() }
            }
            ZanmsgRepostSource.ARTICLE.type -> {
                articleListener?.let { it() }
            }
        }
    }

}
