// Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.api.WeiboMultiMessage and ImageObject: the message a Weibo
// share sends. Only the image decides the outcome, so the thumbnail is not kept.
package com.sina.weibo.sdk.api

import android.graphics.Bitmap

class WeiboMultiMessage {
    var imageObject: ImageObject? = null
}

class ImageObject {
    var image: Bitmap? = null

    fun setImageObject(bitmap: Bitmap) { image = bitmap }
    fun setThumbImage(bitmap: Bitmap) {}
}
