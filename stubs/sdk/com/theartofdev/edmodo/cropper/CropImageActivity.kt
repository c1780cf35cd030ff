// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageActivity: with no crop window to
// adjust, it cuts the centre of the image at intent.data to the asked aspect ratio, writes it as a JPEG cache file
// and finishes with RESULT_OK and its Uri (CropImage.getActivityResult reads it), or with code 204 and the error.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File

class CropImageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val result = Intent()
        try {
            val src = contentResolver.openInputStream(intent.data!!)!!.use { BitmapFactory.decodeStream(it) }
            val ratio = intent.getIntArrayExtra("ratio")
            var w = src.width
            var h = src.height
            if (ratio != null) {
                if (w * ratio[1] > h * ratio[0]) w = h * ratio[0] / ratio[1] else h = w * ratio[1] / ratio[0]
            }
            val file = File.createTempFile("cropped", ".jpg", cacheDir)
            file.outputStream().use {
                Bitmap.createBitmap(src, (src.width - w) / 2, (src.height - h) / 2, w, h)
                    .compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            setResult(RESULT_OK, result.putExtra("uri", Uri.fromFile(file)))
        } catch (e: Exception) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result.putExtra("error", e))
        }
        finish()
    }
}
