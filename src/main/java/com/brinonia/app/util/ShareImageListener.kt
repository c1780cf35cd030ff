/*
 * Glide listener that passes a loaded bitmap on to ShareHelper.shareBitmapToQq to share it to QQ.
 * It reports false through the callback when loading fails or yields no bitmap.
 */
package com.brinonia.app.util

import android.app.Activity
import android.graphics.Bitmap

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ShareImageListener(private val callback: ((Boolean) -> Unit)?, private val activity: Activity):RequestListener<Bitmap>{
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>?,
        isFirstResource: Boolean
    ): Boolean {
        callback?.invoke(false)
        // Returning false lets Glide go on to notify the request's target as usual.
        return false
    }

    override fun onResourceReady(
        resource: Bitmap?,
        model: Any?,
        target: Target<Bitmap>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        if (resource == null) {
            callback?.invoke(false)
        }else{
            ShareHelper.shareBitmapToQq(activity,resource,callback)
        }
        return false
    }

}
