/*
 * Shows the image named by the "src" extra in a cutter view at the ratio from the "ratio" extra,
 * with back, rotate and reset controls. On submit it crops in a background coroutine and writes
 * the result as a JPEG at quality 70 to a temp file. The file goes in the draft directory or the
 * once directory, depending on the "from" extra. The file's absolute path is returned under "cut"
 * with RESULT_OK, and the dialog, toast and result calls switch back to the main thread.
 */
package com.brinonia.app.pages.common

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.widget.ImageView
import android.widget.TextView

import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.fenmetro.hmage.cutter.HmageCutterView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CutActivity : BaseAuthActivity() {

    /**
     * Total rotation in degrees, always one of 0, 90, 180 or 270; the whole angle is passed to the
     * cutter on each press, not the 90 degree step.
     */
    private var rotation: Int = 0
    private var src: String = ""
    private var ratio: String = "1:1"
    /**
     * Only "draft" selects the draft directory; any other value, including empty, selects the once
     * directory.
     */
    private var from: String = ""

    private lateinit var cutterYCV: HmageCutterView
    private lateinit var resetTV: ImageView
    private lateinit var rotateIV: ImageView
    private lateinit var submitTV: TextView
    private lateinit var backTV: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427366)

        // statusBarColor exists only from API 21 (Lollipop), so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window!!.statusBarColor = ResourcesCompat.getColor(resources, 2131034210, null)
            setStatusFontLight()
        }

        src = intent.getStringExtra("src") ?: ""
        ratio = intent.getStringExtra("ratio") ?: "1:1"
        from = intent.getStringExtra("from") ?: ""

        // With no source there is nothing to crop, so the activity finishes before any view is
        // bound or listener set.
        if (src.isEmpty()) {
            DialogUtils.showToast(this, "参数错误")
            finish()
            return
        }

        cutterYCV = findViewById(R.id.cut_cutter)
        resetTV = findViewById(R.id.cut_reset)
        rotateIV = findViewById(R.id.cut_rotate)
        submitTV = findViewById(R.id.cut_submit)
        backTV = findViewById(R.id.cut_back)

        cutterYCV.setRatio(ratio)
        cutterYCV.setSrc(src)

        backTV.setOnClickListener {
            finish()
        }

        rotateIV.setOnClickListener {
            // Wraps at a full turn, e.g. 270 + 90 = 360, and 360 % 360 = 0.
            rotation = (rotation + 90) % 360
            cutterYCV.rotate(rotation)
        }

        resetTV.setOnClickListener {
            cutterYCV.reset()
            // Cleared so the next rotate press sends 90 again, matching the view that was just
            // reset.
            rotation = 0
        }

        submitTV.setOnClickListener {
            // 保存
            val popup = DialogUtils.showLoadingDialog(this, "正在处理图像")

            // Cropping, file creation and compression run off the main thread; every dialog,
            // toast, setResult and finish call goes through withContext(Dispatchers.Main).
            GlobalScope.launch {
                val data = cutterYCV.crop()
                // A null crop dismisses the loading dialog and keeps the activity open, so the
                // user can try again.
                if (data == null) {
                    withContext(Dispatchers.Main) {
                        popup.dismiss()
                        DialogUtils.showToast(applicationContext, "操作失败")
                    }
                    return@launch
                }

                val absRoot = if (from != "draft") CommonUtils.getOnceDir(applicationContext) else CommonUtils.getDraftDir(applicationContext)
                // createTempFile makes a unique name starting with "cut" and ending ".jpg"; use
                // closes the stream even if compress throws.
                val tempFile = try {
                    File.createTempFile("cut", ".jpg", absRoot).also { file ->
                        FileOutputStream(file).use { data.compress(Bitmap.CompressFormat.JPEG, 70, it) }
                    }
                } catch (e: IOException) {
                    // An IOException from creating or writing the file takes the same failure path
                    // as a null crop.
                    withContext(Dispatchers.Main) {
                        popup.dismiss()
                        DialogUtils.showToast(applicationContext, "操作失败")
                    }
                    return@launch
                }

                withContext(Dispatchers.Main) {
                    popup.dismiss()
                    val ret = Intent()
                    ret.putExtra("cut", tempFile.absolutePath)
                    setResult(Activity.RESULT_OK, ret)
                    finish()
                }
            }
        }
    }
}
