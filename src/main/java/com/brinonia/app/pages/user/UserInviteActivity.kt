/*
 * Shows an invite poster and an invite code, and lets the user copy the code, open the invite
 * history, or share or save the poster. onCreate finds the views, attaches click listeners and
 * then starts two independent loads. The poster bitmap and the code are kept in fields that the
 * listeners read, so the copy and share taps do nothing until their data has arrived. A Weibo
 * share builds a WeiboMultiMessage in a coroutine off the main thread. Its result returns through
 * onNewIntent, which passes it to the same shareHandler so that the three WbShareCallback methods
 * can report the outcome.
 */
package com.brinonia.app.pages.user

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.fragments.BlockHeadFragment
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.brinonia.app.util.ShareHelper
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.share.WbShareCallback
import com.sina.weibo.sdk.share.WbShareHandler
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UserInviteActivity : BaseAuthActivity(), WbShareCallback {
    /**
     * Stays empty until fetchInviteCode succeeds, and the copy listener reads empty as not loaded
     * yet.
     */
    private var inviteCode: String = ""
    /**
     * Set by the poster load, and while it is null the invite button ignores taps.
     */
    private var posterBitmap: Bitmap? = null
    private lateinit var inviteCodeTV: TextView
    private lateinit var historyTV: TextView
    private lateinit var copyTV: TextView
    private lateinit var inviteBtTV: TextView
    private lateinit var inviteIV: ImageView
    /**
     * Reassigned by each option 0 or 1 share, and onNewIntent checks isInitialized because it may
     * never have been set.
     */
    private lateinit var loader: Dialog
    /**
     * A new instance is created on each Weibo share, and onNewIntent sends results to the latest
     * one.
     */
    private lateinit var shareHandler: WbShareHandler

    /**
     * Encodes the poster into an image object with a thumbnail and sends it. If anything throws, a
     * toast is shown and the activity closes, both on the UI thread.
     */
    private fun shareToWeibo(context: Activity, image: Bitmap) {
        GlobalScope.launch {
            try {
                shareHandler = WbShareHandler(context)
                shareHandler.registerApp()
                val weiboMessage = WeiboMultiMessage()
                var imageObject = ImageObject()
                val outputStream = ByteArrayOutputStream()
                // scale tall posters down to a height of 1600 px
                if (image.height > 1600) {
                    // Integer math keeps the aspect ratio: a 1080x3200 poster becomes 540x1600,
                    // since 1600*1080/3200 = 540.
                    val calcWidth = 1600 * image.width / image.height
                    val scaledBitmapBm = Bitmap.createScaledBitmap(image, calcWidth, 1600, true)
                    scaledBitmapBm.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
                } else image.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
                // The shared image is the JPEG output decoded back into a bitmap, so it carries
                // the quality-85 compression.
                imageObject.setImageObject(BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.size()))
                val imgSmallTemp =
                    Bitmap.createScaledBitmap(image, 200 * image.width / image.height, 200, true)
                val outputStreamSmall = ByteArrayOutputStream()
                imgSmallTemp.compress(Bitmap.CompressFormat.JPEG, 30, outputStreamSmall)
                // The poster thumbnail is used only when its quality-30 JPEG is under 30000 bytes.
                // Otherwise the app logo is used instead.
                if (outputStreamSmall.size() < 30000) {
                    imageObject.setThumbImage(
                        BitmapFactory.decodeByteArray(
                            outputStreamSmall.toByteArray(),
                            0,
                            outputStreamSmall.size()
                        )
                    )
                } else {
                    // The fallback thumbnail comes from the drawable at full JPEG quality, and its
                    // size is not checked.
                    val smallBM = BitmapFactory.decodeResource(context.resources, R.drawable.eds_logo)
                    val outputStreamSmall2 = ByteArrayOutputStream()
                    smallBM.compress(Bitmap.CompressFormat.JPEG, 100, outputStreamSmall2)
                    imageObject.setThumbImage(
                        BitmapFactory.decodeByteArray(
                            outputStreamSmall2.toByteArray(),
                            0,
                            outputStreamSmall2.size()
                        )
                    )
                    smallBM.recycle()
                }
                weiboMessage.imageObject = imageObject
                shareHandler.shareMessage(weiboMessage, false)
            } catch (_: Throwable) {
                runOnUiThread {
                    DialogUtils.showToast(this@UserInviteActivity, "分享失败")
                    finish()
                }
            }
        }
    }

    private fun initViews() {
        val headerFragment = supportFragmentManager.findFragmentById(R.id.fragment_header_area) as BlockHeadFragment
        inviteIV = findViewById(R.id.user_invite_poster_img)
        inviteCodeTV = findViewById(R.id.user_invite_poster)
        historyTV = findViewById(R.id.user_invite_history)
        copyTV = findViewById(R.id.user_invite_copy)
        inviteBtTV = findViewById(R.id.user_invite_btn)
        if (CommonUtils.getScreenHeight() < 1000) {
            val params = inviteIV.layoutParams as ConstraintLayout.LayoutParams
            params.height = CommonUtils.dipToPixels(this, 350f)
        }
    }

    private fun loadData() {
        // Both failure handlers work in the same order. A non-empty message in the pair's second
        // value is shown as it is. Otherwise handleErrorCode sees the code first, and only if it
        // returns false is a generic toast with the code shown.
        ApiClient.loadImage(this, "/user/inv_img", {
            posterBitmap = it
        }, {
            if (it.second.isNotEmpty()) {
                DialogUtils.showToast(this, it.second)
            } else {
                val handled = DialogUtils.handleErrorCode(this, it.first)
                if (handled) return@loadImage
                DialogUtils.showToast(this, "获取失败：${it.first}")
            }
        })
        UserRepository.fetchInviteCode(this, {
            // The visible text and the stored value are set together, so the copy button copies
            // exactly what the user sees.
            inviteCodeTV.text = it
            inviteCode = it
        }) {
            if (it.second.isNotEmpty()) {
                DialogUtils.showToast(this, it.second)
            } else {
                val handled = DialogUtils.handleErrorCode(this, it.first)
                if (handled) return@fetchInviteCode
                DialogUtils.showToast(this, "获取失败：${it.first}")
            }
        }
    }

    private fun bindListeners() {
        historyTV.setOnClickListener {
            val intent = Intent(this, UserInviteHistoryActivity::class.java)
            startActivity(intent)
        }
        copyTV.setOnClickListener {
            if (inviteCode != "") {
                copy(inviteCode)
                DialogUtils.showToast(this, "已复制")
            }
        }
        inviteBtTV.setOnClickListener {
            val bm = posterBitmap ?: return@setOnClickListener
            // The chosen index picks the target: 0 and 1 go to ShareHelper, with 1 passing an
            // extra argument, 2 goes to Weibo, and 3 saves a JPEG named invite_poster at quality
            // 100.
            DialogUtils.showOptionsDialog(this, bm) {
                when (it) {
                    0 -> {
                        // This loader is dismissed in the share callback, or in onNewIntent if the
                        // activity receives a new intent first.
                        loader = DialogUtils.showLoadingDialog(this, "分享中")
                        ShareHelper.shareImage(this, bm) {
                            loader.dismiss()
                            if (it) return@shareImage
                            DialogUtils.showToast(this, "分享失败")
                        }
                    }

                    1 -> {
                        loader = DialogUtils.showLoadingDialog(this, "分享中")
                        ShareHelper.shareImage(this, bm, 1) {
                            loader.dismiss()
                            if (it) return@shareImage
                            DialogUtils.showToast(this, "分享失败")
                        }
                    }

                    2 -> {
                        shareToWeibo(this, bm)
                    }

                    3 -> {
                        ImageUtils.saveBitmapAsJpeg(this, "invite_poster", bm, 100)
                        DialogUtils.showToast(this, "保存成功")
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_invite)
        initViews()
        bindListeners()
        // The loads start after the listeners are attached, and the checks on inviteCode and
        // posterBitmap cover any taps that come before the data.
        loadData()
    }

    override fun onNewIntent(intent: Intent?) {
        // Only the WeChat shares open the loader; a Weibo result can come first.
        if (::loader.isInitialized) loader.dismiss()
        super.onNewIntent(intent)
        // Passing the intent on lets the SDK call onWbShareSuccess, onWbShareFail or
        // onWbShareCancel on this activity. This step is skipped if no Weibo share was ever
        // started.
        if (::shareHandler.isInitialized) shareHandler.doResultIntent(intent, this)
    }

    override fun onWbShareCancel() {
        DialogUtils.showToast(this, "取消微博分享")
    }

    override fun onWbShareFail() {
        DialogUtils.showToast(this, "微博分享失败")
    }

    override fun onWbShareSuccess() {
        DialogUtils.showToast(this, "微博分享成功")
    }
}
