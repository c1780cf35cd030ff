/*
 * Shows a parcelable item from the intent as a list of sections inside a scroll view, then renders
 * that scroll view to a JPEG named "temp". onCreate must read shareData and dataType and call
 * initDOM before initShareData, because initShareData casts shareData and uses the adapter that
 * initDOM creates. QQ share results come back through onActivityResult and go to shareListener.
 * Weibo results come back through onNewIntent and go to the WbShareCallback methods. Every share
 * outcome shows a toast and closes the activity, and onDestroy cancels a capture that is still
 * pending.
 */
package com.brinonia.app.pages.common

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ScrollView
import com.brinonia.app.R
import com.brinonia.app.adapter.SectionAdapter
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.BrowseDetail
import com.brinonia.app.models.Section
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.pages.main.publish.PublishHelper
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.sina.weibo.sdk.share.WbShareCallback
import com.sina.weibo.sdk.share.WbShareHandler
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ShareActivity : BaseAuthActivity(), WbShareCallback {
    private lateinit var shareBox : ScrollView
    private lateinit var contentRV : RecyclerView
    private lateinit var articleAdapter : SectionAdapter
    /**
     * Holds the intent's "data" parcelable; it is cast to BrowseDetail only when dataType is
     * ZANMSG.
     */
    private lateinit var shareData : Any
    private var loader : Dialog? = null
    /**
     * Kept so onDestroy can cancel the delayed capture.
     */
    private var captureJob : Job? = null
    private lateinit var shareHandler : WbShareHandler

    private var dataType = ZanmsgRepostSource.ZANMSG.type
    // Request code under which QQ share results come back
    private val QZONE_SHARE = 10103

    /**
     * Passed to Tencent.onActivityResultData, which calls exactly one of these methods.
     */
    private val shareListener = object : IUiListener {
        override fun onCancel() {
            DialogUtils.showToast(this@ShareActivity, "取消qq分享")
            finish()
        }

        override fun onComplete(response: Any) {
            DialogUtils.showToast(this@ShareActivity, "qq分享完成")
            finish()
        }

        override fun onError(e: UiError) {
            DialogUtils.showToast(this@ShareActivity, "qq分享失败")
            finish()
        }

    }

    /**
     * The height is the sum of the direct children's heights rather than the ScrollView's own
     * height, which is only the visible viewport. For example, one 3000px child on a 1920px-tall
     * screen gives a 3000px-tall bitmap. ARGB_4444 uses 2 bytes per pixel instead of the 4 bytes
     * of ARGB_8888. The background is filled before drawing so that transparent areas take that
     * colour.
     */
    private fun captureScrollView(scrollView: ScrollView) : Bitmap {
        val count = scrollView.childCount
        var height = 0
        (0 until count).forEach {
            val view = scrollView.getChildAt(it)
            height += view.height
        }

        val bitmap = Bitmap.createBitmap(CommonUtils.getScreenWidth(), height, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.parseColor("#f2f7fa"))
        scrollView.draw(canvas)

        return bitmap
    }

    private fun initDOM() {
        contentRV = findViewById(R.id.share_content)
        shareBox = findViewById(R.id.share_img_box)

        val pList = arrayListOf<Section>()
        articleAdapter = SectionAdapter(pList)

        contentRV.layoutManager = LinearLayoutManager(this)
        contentRV.adapter = articleAdapter

        // Give the list time to lay out before rendering the share box to an image
        captureJob = GlobalScope.launch(Dispatchers.Main) {
            delay(1500)
            // Runs on the Main dispatcher because views must be drawn on the UI thread.
            ImageUtils.saveBitmapAsJpeg(this@ShareActivity, "temp", captureScrollView(shareBox))
        }
    }

    private fun initShareData() {
        // For any other dataType the list stays empty.
        if( dataType == ZanmsgRepostSource.ZANMSG.type) {
            val tmp = shareData as BrowseDetail

            // splitContent turns the text and images into sections that replace the adapter's
            // empty list.
            articleAdapter.setSections(PublishHelper.splitContent((shareData as BrowseDetail).content, (shareData as BrowseDetail).images))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only QZONE_SHARE results are handed to the Tencent SDK, and super still sees every
        // result.
        when(requestCode) {
            QZONE_SHARE -> {
                Tencent.onActivityResultData(requestCode, resultCode, data, shareListener)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        shareData = intent.getParcelableExtra<Parcelable>("data")
        val type: String = intent.getStringExtra("type")
        dataType = intent.getIntExtra("dataType", ZanmsgRepostSource.ZANMSG.type)
        shareHandler = WbShareHandler(this)
        // initDOM must run first because it creates the lateinit articleAdapter.
        initDOM()
        initShareData()

    }

    override fun onNewIntent(intent: Intent?) {
        loader?.dismiss()
        super.onNewIntent(intent)
        // Weibo delivers its share result as a new intent to this activity, and doResultIntent
        // dispatches it to the onWbShare callbacks below.
        shareHandler.doResultIntent(intent, this)
    }

    override fun onWbShareCancel() {
        DialogUtils.showToast(this, "取消微博分享")
        finish()
    }

    override fun onWbShareFail() {
        DialogUtils.showToast(this, "微博分享失败")
        finish()
    }

    override fun onWbShareSuccess() {
        DialogUtils.showToast(this, "微博分享成功")
        finish()
    }

    override fun onDestroy() {
        // Stops a capture still waiting in delay() from drawing views after the activity is
        // destroyed.
        captureJob?.cancel()
        super.onDestroy()
    }

}
