/*
 * Shares images to WeChat and QQ and sets up the WeChat and Weibo SDKs. An image arrives either as
 * a string for Glide to load or as a Bitmap. Loaded strings go through ShareImageSceneListener for
 * WeChat or ShareImageListener for QQ, which call back into shareWxImage or shareBitmapToQq.
 * initWxApi has to run before any WeChat share, because it sets the shared wxApi and the fallback
 * thumbnail bytes. Callers learn the outcome through an optional Boolean callback.
 */
package com.brinonia.app.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle

import com.brinonia.app.R
import com.bumptech.glide.Glide
import com.sina.weibo.sdk.WbSdk
import com.sina.weibo.sdk.auth.AuthInfo
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ShareHelper {
    private var wxApi: IWXAPI? = null
    /**
     * Default thumbnail as a full-quality JPEG, used whenever a generated thumbnail is too large.
     */
    private var thumbnailBytes :ByteArray? = null
    /**
     * QQ listener whose callbacks do nothing, so the success reported to callers never depends on
     * QQ's answer.
     */
    private var qqListener: IUiListener = object :IUiListener{
        override fun onCancel() {
        }

        override fun onComplete(response: Any?) {
        }

        override fun onError(e: UiError?) {

        }
    }
    fun initWxApi(context: Context){
        wxApi = WXAPIFactory.createWXAPI(context,"YOUR_WX_APP_ID",true)
        wxApi?.registerApp("YOUR_WX_APP_ID")
        val defaultThumbnail = BitmapFactory.decodeResource(context.resources,R.mipmap.ic_logo)
        val thumbBuffer = ByteArrayOutputStream()
        defaultThumbnail.compress(Bitmap.CompressFormat.JPEG,100,thumbBuffer)
        thumbnailBytes = thumbBuffer.toByteArray()
        // Recycled as soon as its JPEG bytes are copied out, because only the bytes are kept.
        defaultThumbnail.recycle()
    }

    /**
     * Returns null until initWxApi has run.
     */
    fun getWxApi() = wxApi

    fun showComingSoon(context: Context, type: String){
        DialogUtils.showToast(context, "即将到来")
    }

    /**
     * scene 0 is passed on as WeChat scene 0, and any other value is sent as scene 1.
     */
    fun shareImage(context: Context, any: Any, scene:Int = 0, callback: ((Boolean) -> Unit)? = null){

        if (any is String){
            Glide.with(context)
                .asBitmap()
                .load(any)
                .listener(ShareImageSceneListener(callback,scene))
                .submit()
        }else if (any is Bitmap){
            if (scene == 0){
                shareWxImage(ImageUtils.toPngBytes(any,false),0,callback)
            }else{
                shareWxImage(ImageUtils.toPngBytes(any,false),1,callback)
            }

        }else if (any is ByteArray){
        }
    }

    internal fun shareWxImage(bytes:ByteArray, scene:Int, callback: ((Boolean) -> Unit)?){
        try {
            // launch on GlobalScope runs on Dispatchers.Default, so decoding and compressing stay
            // off the caller's thread; the outer catch covers only a failure to start the
            // coroutine.
            GlobalScope.run {
                launch {
                    try {
                    val bmp = BitmapFactory.decodeByteArray(bytes,0,bytes.size)
                    val imageOutputStream = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, imageOutputStream)
                    val imgObj = WXImageObject(imageOutputStream.toByteArray())

                    val msg = WXMediaMessage()
                    msg.mediaObject = imgObj

                    // The thumbnail is 200 px high, with its width kept in proportion by integer
                    // division; a 1080x1920 image gives 112x200.
                    val thumbBmp = Bitmap.createScaledBitmap(bmp,bmp.width * 200 / bmp.height,200,true)
                    val thumbBuffer = ByteArrayOutputStream()
                    thumbBmp.compress(Bitmap.CompressFormat.JPEG, 30,thumbBuffer)
                    if (thumbBuffer.size() > 30000){// 缩略图大于30KB 使用 默认的缩略图
                        msg.thumbData = thumbnailBytes
                    }
                    else {
                        msg.thumbData = thumbBuffer.toByteArray()
                    }

                    val req = SendMessageToWX.Req()
                    req.transaction = "img" + System.currentTimeMillis()
                    req.message = msg
                    req.scene = scene
                    // Both bitmaps are recycled only after their bytes are stored in the message,
                    // so the request no longer needs them.
                    bmp.recycle()
                    thumbBmp.recycle()
                    wxApi?.sendReq(req)
                    } catch (e: Throwable) {
                        withContext(Dispatchers.Main){
                            callback?.invoke(false)
                        }
                        return@launch
                    }
                    // true only means sendReq returned without throwing; both results are
                    // delivered on the main thread.
                    withContext(Dispatchers.Main){
                        callback?.invoke(true)
                    }

                }
            }
        }
        catch (e:Throwable){
            callback?.invoke(false)
        }
    }

    /**
     * Saves the bitmap as a JPEG through ImageUtils and asks QQ to share that local file.
     */
    internal fun shareBitmapToQq(activity: Activity, bitmap: Bitmap, callback: ((Boolean) -> Unit)?){
        try {
            val mQQAuth = Tencent.createInstance("YOUR_QQ_APP_ID",activity)
            val params = Bundle()
            val imagePath = ImageUtils.saveBitmapAsJpeg(activity,"ShareQQ",bitmap)
            if (imagePath.isNullOrEmpty()){
                DialogUtils.showToast(activity,"分享失败")
            }
            else{
                params.putString("appName","文章")// app名称
                params.putInt("req_type", 5)// 分享类型为图片
                params.putString("imageLocalUrl",imagePath )// 图片地址
                mQQAuth.shareToQQ(activity,params,qqListener)
            }
            // Invoked right after shareToQQ without waiting for QQ: it reports true whenever a
            // file path was produced.
            callback?.invoke(!imagePath.isNullOrEmpty())

        }catch (e:Throwable){
            callback?.invoke(false)
        }
    }

    /**
     * A string is loaded by Glide and shared through ShareImageListener, while a Bitmap goes
     * straight to shareBitmapToQq.
     */
    fun shareImageFromActivity(activity: Activity,any: Any,callback: ((Boolean) -> Unit)?){
        if (any is String) {
            Glide.with(activity).asBitmap().load(any)
                .listener(ShareImageListener(callback, activity))
                .submit()
        }
        else if (any is Bitmap){
            shareBitmapToQq(activity,any,callback)
        }
    }

    /**
     * Installs the Weibo SDK with the app key, a redirect address and one comma-joined string of
     * permission scopes.
     */
    fun initWeibo(context: Context){
        WbSdk.install(context,
            AuthInfo(context,"YOUR_WEIBO_APP_KEY","https://api.weibo.com/oauth2/default.html","email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write"))
    }
}
