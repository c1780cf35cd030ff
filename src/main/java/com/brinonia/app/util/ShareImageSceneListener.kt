/*
 * Glide listener that turns a loaded bitmap into PNG bytes and hands them to
 * ShareHelper.shareWxImage for WeChat. It reports false when loading fails or yields no bitmap.
 */
package com.brinonia.app.util

import android.graphics.Bitmap

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ShareImageSceneListener(private val callback: ((Boolean) -> Unit)?, private val scene:Int):RequestListener<Bitmap>{
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>?,
        isFirstResource: Boolean
    ): Boolean {
        callback?.invoke(false)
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
            // scene 0 is kept, and any other value is sent as 1, matching ShareHelper.shareImage.
            if (scene == 0)
                ShareHelper.shareWxImage(ImageUtils.toPngBytes(resource,false),0,callback)
            else
                ShareHelper.shareWxImage(ImageUtils.toPngBytes(resource,false),1,callback)
        }
        // Returning false leaves Glide to notify the target as usual.
        return false
    }

}
