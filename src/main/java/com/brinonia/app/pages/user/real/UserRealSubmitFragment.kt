/*
 * Lets the user pick a front and a back ID image, then compresses both and uploads them as a
 * multipart form. Clicking a box records pickTarget and opens the image picker once the permission
 * is granted. onActivityResult stores the chosen file in the slot named by pickTarget, shows a
 * preview and restyles the submit button. submitVerification reports progress by pushing PENDING,
 * then PASSED or REJECTED, onto the host activity's userRealResult, so the host must be a
 * UserRealActivity.
 */
package com.brinonia.app.pages.user.real

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment
import com.brinonia.app.models.RealNameStatus
import com.brinonia.app.models.UserRealRes
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.fenmetro.hmage.HmageConfig
import com.fenmetro.hmage.picker.Hmage
import com.github.kittinunf.fuel.core.FileDataPart
import java.io.File

class UserRealSubmitFragment : BaseFragment() {
    // 控件
    private lateinit var frontBox: View
    private lateinit var frontImage: ImageView
    private lateinit var backBox: View
    private lateinit var backImage: ImageView
    private lateinit var submitText: TextView

    // vars
    private var frontFile: File? = null
    private var backFile: File? = null
    /**
     * The value is 0 for the front image and 1 for the back. It is set on click and read when the
     * picker result returns, so the most recent click decides which slot is filled.
     */
    private var pickTarget = 0

    private fun bindViews(v: View) {
        frontBox = v.findViewById(R.id.user_real_front_box)
        frontImage = v.findViewById(R.id.user_real_front)
        backBox = v.findViewById(R.id.user_real_back_box)
        backImage = v.findViewById(R.id.user_real_back)
        submitText = v.findViewById(R.id.fragment_user_real_edit_submit_btn)
    }

    private fun setClickListeners() {
        frontBox.setOnClickListener {
            pickTarget = 0
            withPermission(Manifest.permission.READ_EXTERNAL_STORAGE) {
                // Both boxes launch the picker in exactly the same way, so only pickTarget tells
                // the two results apart.
                HmageConfig.startPickerFromFragment(this, 1, true)
            }
        }
        backBox.setOnClickListener {
            pickTarget = 1
            withPermission(Manifest.permission.READ_EXTERNAL_STORAGE) {
                HmageConfig.startPickerFromFragment(this, 1, true)
            }
        }
        submitText.setOnClickListener { submitVerification() }
    }

    /**
     * This method restyles the button and reports whether both images are set. For example, if
     * only the front is picked, the button turns grey, false is returned and submitVerification
     * stops early.
     */
    private fun updateSubmitState(): Boolean {
        return if (frontFile != null && backFile != null) {
            submitText.background = ContextCompat.getDrawable(context!!, R.drawable.rlf_ffb749)
            submitText.setTextColor(ContextCompat.getColor(context!!, R.color.w000))
            true
        } else {
            submitText.background = ContextCompat.getDrawable(context!!, R.drawable.rlf_d5eb)
            submitText.setTextColor(ContextCompat.getColor(context!!, R.color.colorSubTextAfterClick))
            false
        }
    }

    private fun submitVerification() {
        if (!updateSubmitState()) return
        // Index 0 is front and 1 is back, and the labels below assume compress keeps this
        // order. PENDING is emitted and the review page shown before compression or upload begins.
        val urls = arrayOf(frontFile, backFile)
        (activity as UserRealActivity).userRealResult.onNext(UserRealRes(RealNameStatus.PENDING.status))
        (activity as UserRealActivity).pagerNSVP.currentItem = 1
        val fileParts = ArrayList<FileDataPart>()
        try {
            // The paths go in as [front, back]. The callback receives null on failure, or an array
            // of results in the same order.
            ImageUtils.compress(context!!, urls.map { it!!.absolutePath }.toTypedArray(), {
                // On failure REJECTED is emitted and an alert is shown. Nothing here moves the
                // pager away from the review page.
                if (it == null) {
                    (activity as UserRealActivity).userRealResult.onNext(UserRealRes(RealNameStatus.REJECTED.status))
                    DialogUtils.showAlertDialog(context!!, "图片处理失败", null, "确认", null) { }
                } else {
                    // fileParts is filled only at this point, using the field names front_image
                    // and back_image, and is then sent with an empty list of plain form fields.
                    fileParts.add(FileDataPart(it[0], "front_image", contentType = "image/jpeg"))
                    fileParts.add(FileDataPart(it[1], "back_image", contentType = "image/jpeg"))
                    ApiClient.postForm(context, "/user/realname_auth", listOf(), fileParts, {
                        (activity as UserRealActivity).userRealResult.onNext(UserRealRes(RealNameStatus.PASSED.status))
                    }, {
                        (activity as UserRealActivity).userRealResult.onNext(UserRealRes(RealNameStatus.REJECTED.status))
                        // Errors are handled as in UserRealActivity: a non-empty server message is
                        // shown first, then handleErrorCode is tried, and a toast with the code is
                        // the last resort.
                        if (it.second.isNotEmpty()) {
                            DialogUtils.showToast(context!!, it.second)
                        } else if (!DialogUtils.handleErrorCode(context, it.first)) {
                            DialogUtils.showToast(context!!, "上传失败：${it.first}")
                        }
                    })
                }
            })
        } catch (e: Throwable) {
            // Only exceptions thrown while compression is being started reach this point. By then
            // PENDING has already been emitted and the review page is already showing.
            DialogUtils.showToast(context!!, "请稍后重试")
            return
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_user_real_submit2, container, false)
        bindViews(rootView)
        setClickListeners()
        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, returnedIntent: Intent?) {
        // Cancelled picks are ignored, and only results with request code 30927 are handled.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 30927) {
            if (returnedIntent == null) return
            // A missing "chosen" extra is treated as an empty list, and only the first chosen
            // image is used.
            val images = returnedIntent.getParcelableArrayListExtra<Hmage>("chosen") ?: ArrayList()
            if (images.size > 0) {
                when (pickTarget) {
                    0 -> {
                        frontFile = File(images[0].path)
                        // The picked image becomes the box background as a preview, and the
                        // placeholder icon is hidden.
                        frontBox.background = Drawable.createFromPath(images[0].path)
                        frontImage.visibility = View.GONE
                        updateSubmitState()
                    }
                    1 -> {
                        backFile = File(images[0].path)
                        backBox.background = Drawable.createFromPath(images[0].path)
                        backImage.visibility = View.GONE
                        updateSubmitState()
                    }
                }
            }
        }
    }
}
