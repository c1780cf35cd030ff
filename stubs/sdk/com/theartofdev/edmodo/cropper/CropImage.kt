// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImage (not served by any registry):
// activity(uri)...start(activity) opens CropImageActivity for request 203; getActivityResult reads what it hands back.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204

    fun activity(uri: Uri?) = ActivityBuilder(uri)

    fun getActivityResult(data: Intent?) =
        ActivityResult(data?.getParcelableExtra("uri"), data?.getSerializableExtra("error") as Exception?)

    class ActivityBuilder(private val uri: Uri?) {
        private var ratio: IntArray? = null

        /** The stand-in cuts a rectangle whatever the shape, as the real activity's result is. */
        fun setCropShape(shape: CropImageView.CropShape) = this

        fun setAspectRatio(x: Int, y: Int) = apply { ratio = intArrayOf(x, y) }

        fun start(activity: Activity) = activity.startActivityForResult(
            Intent(activity, CropImageActivity::class.java).setData(uri).putExtra("ratio", ratio),
            CROP_IMAGE_ACTIVITY_REQUEST_CODE
        )
    }

    class ActivityResult(val uri: Uri?, val error: Exception?)
}
