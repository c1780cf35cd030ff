/*
 * Image helpers built on Glide, Android bitmaps and files. URL strings are rewritten with a style
 * query, and loadImage chooses one Glide request from its corner and radius arguments and loads it
 * into an ImageView. compress re-encodes a batch of files as JPEG off the main thread, getting
 * upright pixels from loadRotatedBitmap, which reads the angle from readExifRotation. The save
 * helpers write a bitmap or file into one folder on external storage and announce it with a
 * media-scanner broadcast. The object holds no state, so its methods can be called in any order.
 */
package com.brinonia.app.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.media.ExifInterface
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.BlurTransformation
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ImageUtils {
    /**
     * Builds a new list in input order; for each URL every "_std" and "_thumb" substring is
     * removed, and non-GIF URLs also get a style query naming type, e.g. "a_thumb.png" with type
     * "s" becomes "a.png?x-oss-process=style/s".
     */
    fun toStyledUrls(images : ArrayList<String>,type : String) : ArrayList<String> {
        val list = ArrayList<String>()

        for(image in images) {
            // The GIF test is a substring check in all-lower or all-upper case only, so a URL
            // containing ".Gif" takes the styled branch.
            if(image.contains(".gif") || image.contains(".GIF")) {
                list.add(image.replace("_std","").replace("_thumb",""))
            }
            else {
                list.add(image.replace("_std","").replace("_thumb","") + "?x-oss-process=style/${type}")
            }
        }

        return list
    }

    /**
     * Single-URL form of toStyledUrls with the same rules; for example "b_std.GIF" comes back as
     * "b.GIF" with no query.
     */
    fun toStyledUrl(image : String,type : String) : String {
        return if(image.contains(".gif") || image.contains(".GIF")) {
            image.replace("_std","").replace("_thumb","")
        }
        else {
            image.replace("_std","").replace("_thumb","") + "?x-oss-process=style/${type}"
        }
    }

    /**
     * 压缩一组图片，并存储至新的路径下
     */
    fun compress(context : Context,files : Array<String>,callback : (result : ArrayList<File>?) -> Unit,name : String = "endorsit") {
        // Work runs in GlobalScope, so it is not tied to any screen's lifecycle and the method
        // returns before any file is written.
        GlobalScope.launch {
            val compressedFiles = ArrayList<File>()

            try {
                // Output order matches input order: index i of files maps to index i of the list
                // passed to callback.
                for(i in 0..files.size - 1) {
                    // GIF paths are passed through as a File on the original path, not re-encoded.
                    if(files[i].indexOf(".gif") >= 0 || files[i].indexOf(".GIF") >= 0)
                        compressedFiles.add(File(files[i]))
                    else {
                        // Each still image gets its own uniquely named temp file, with prefix name
                        // and suffix .jpg, in the directory from CommonUtils.getOnceDir.
                        val compressedFile = File.createTempFile(name,".jpg",CommonUtils.getOnceDir(context))

                        val bitmap = loadRotatedBitmap(context,files[i])
                        val fos = FileOutputStream(compressedFile)

                        // Quality is fixed at 40 of 100, and the bitmap is already rotated, so the
                        // written JPEG holds upright pixels.
                        bitmap.compress(Bitmap.CompressFormat.JPEG,40,fos)

                        fos.flush()
                        fos.close()
                        // Recycling frees the pixel memory at once; the bitmap must not be used
                        // after this.
                        bitmap.recycle()

                        // Marks the file for removal when the VM shuts down normally, so callers
                        // should use or copy it before then.
                        compressedFile.deleteOnExit()

                        compressedFiles.add(compressedFile)

                        CommonUtils.logInfo("FileCompress:${i} -> ${compressedFile.length()}")
                    }
                }

                // The callback runs on the main dispatcher, so it may touch views.
                withContext(Dispatchers.Main) {
                    callback(compressedFiles)
                }
            } catch (e : Throwable) {
                withContext(Dispatchers.Main) {
                    callback(null)
                }
            }
        }
    }

    /**
     *  加载当前图片
     */
    fun loadImage(context: Context?,view : ImageView,image : Any?,corner : Any = 0,radius : Int = 25) {
        // A null context returns without loading, leaving the view as it was.
        if(context == null)
            return

        // Only these image types and null reach Glide; any other type matches no branch and
        // nothing is loaded.
        when(image) {
            is Int,
            is File,
            is Uri,
            is String,
            is Bitmap,
            null -> {
                try {
                    //加载角点特效
                    var topLeft : RoundedCornersTransformation? = null
                    var topRight: RoundedCornersTransformation? = null
                    var bottomLeft: RoundedCornersTransformation? = null
                    var bottomRight: RoundedCornersTransformation? = null

                    // An ArrayList corner must hold four Float values in the order top-left,
                    // top-right, bottom-left, bottom-right; fewer elements or non-Float items
                    // throw and end in the catch below.
                    if(corner is ArrayList<*>) {
                        topLeft = RoundedCornersTransformation(CommonUtils.dipToPixels(context, corner[0] as Float), 0, RoundedCornersTransformation.CornerType.TOP_LEFT)
                        topRight = RoundedCornersTransformation(CommonUtils.dipToPixels(context, corner[1] as Float), 0, RoundedCornersTransformation.CornerType.TOP_RIGHT)
                        bottomLeft = RoundedCornersTransformation(CommonUtils.dipToPixels(context, corner[2] as Float), 0, RoundedCornersTransformation.CornerType.BOTTOM_LEFT)
                        bottomRight = RoundedCornersTransformation(CommonUtils.dipToPixels(context, corner[3] as Float), 0, RoundedCornersTransformation.CornerType.BOTTOM_RIGHT)
                    }

                    // A radius of 25 is the default and skips the blur transform. Any other value
                    // applies BlurTransformation(radius).
                    if(radius != 25) {
                        // The constants 0 and -1 are tested before the general Int branch, so e.g.
                        // corner 8 with radius 10 blurs, center-crops and rounds.
                        when (corner) {
                            // Corner 0 applies no corner transform, and -1 applies circleCropTransform().
                            0 -> {
                                // A null image falls back to the fixed resource id for the first
                                // load, and the placeholder and error images use the same id.
                                Glide.with(context).asBitmap()
                                    .load(image ?: 2131165330)
                                    .placeholder(2131165330)
                                    .error(2131165330)
                                    .load(image)
                                    .transform(BlurTransformation(radius))
                                    .into(view)
                            }
                            -1 -> {
                                Glide.with(context).asBitmap()
                                    .load(image ?: 2131165330)
                                    .placeholder(2131165330)
                                    .error(2131165330)
                                    .load(image)
                                    .transform(BlurTransformation(radius), CircleCrop())
                                    .into(view)
                            }
                            is Int -> {
                                // As in the default-radius branch, an Int corner is converted
                                // from dp to pixels first.
                                Glide.with(context).asBitmap()
                                    .load(image ?: 2131165330)
                                    .placeholder(2131165330)
                                    .error(2131165330)
                                    .load(image)
                                    .transform(BlurTransformation(radius), CenterCrop(), RoundedCorners(CommonUtils.dipToPixels(context, corner.toFloat()).toInt()))
                                    .into(view)
                            }
                            is ArrayList<*> -> {
                                // The four per-corner transforms were built above whenever corner
                                // is an ArrayList, which this branch guarantees, so the non-null
                                // assertions hold here.
                                Glide.with(context).asBitmap()
                                    .load(image ?: 2131165330)
                                    .placeholder(2131165330)
                                    .error(2131165330)
                                    .load(image)
                                    .transform(BlurTransformation(radius), CenterCrop(), topLeft!!, topRight!!, bottomLeft!!, bottomRight!!)
                                    .into(view)

                            }
                        }
                    }
                    else {
                        // With the default radius no blur is added; a corner that is neither Int
                        // nor ArrayList matches no branch and loads nothing.
                        when (corner) {
                            is Int -> {
                                when (corner) {
                                    0 -> {
                                        Glide.with(context).asBitmap()
                                            .load(image ?: 2131165330)
                                            .placeholder(2131165330)
                                            .error(2131165330)
                                            .error(2131165330)
                                            .load(image)
                                            .into(view)
                                    }
                                    -1 -> {
                                        Glide.with(context).asBitmap()
                                            .load(image ?: 2131165330)
                                            .placeholder(2131165330)
                                            .error(2131165330)
                                            .load(image)
                                            .apply(RequestOptions.circleCropTransform())
                                            .into(view)
                                    }
                                    else -> {
                                        // Any other Int corner center-crops first so the rounding
                                        // is applied to the cropped image that fills the view.
                                        Glide.with(context).asBitmap()
                                            .load(image ?: 2131165330)
                                            .placeholder(2131165330)
                                            .error(2131165330)
                                            .load(image)
                                            .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(CommonUtils.dipToPixels(context, corner.toFloat()).toInt())))
                                            .into(view)
                                    }
                                }
                            }
                            is ArrayList<*> -> {
                                // Unlike the blurred ArrayList path, this one fits the image with
                                // FitCenter before rounding each corner.
                                Glide.with(context).asBitmap()
                                    .load(image ?: 2131165330)
                                    .placeholder(2131165330)
                                    .error(2131165330)
                                    .load(image)
                                    .apply(RequestOptions().transforms(FitCenter(), topLeft!!, topRight!!, bottomLeft!!, bottomRight!!))
                                    .into(view)

                            }
                        }
                    }
                } catch (e : Throwable) {
                    // Errors thrown while building the request are only logged; the view keeps its
                    // current content.
                    CommonUtils.logInfo("GlideError for ${image}")
                }
            }
        }
    }

    /**
     *  加载旋转偏移后的Bitmap
     */
    private fun loadRotatedBitmap(context : Context,path : String) : Bitmap {
        // The EXIF angle is 0, 90, 180 or 270, and postRotate turns the matrix by it so the new
        // bitmap comes out upright.
        val rotateDegree = ImageUtils.readExifRotation(path).toFloat()

        val matrix = Matrix()
        matrix.postRotate(rotateDegree)

        CommonUtils.logInfo("Image:${path}->Rotate:${rotateDegree}")
        val uri = Uri.fromFile(File(path))
        // The full-size image is decoded with no sampling, so large photos take their full pixel
        // memory here.
        val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver,uri)

        //创建旋转后的Bitmap
        return Bitmap.createBitmap(bitmap,0,0,bitmap.width,bitmap.height,matrix,true)
    }

    // 读取方向参数:得到旋转的角度
    private fun readExifRotation(imagePath: String): Int {
        // Stays 0 when the file has no orientation tag or reading fails, so such images are not
        // rotated.
        var degree = 0

        try {
            val exifInterface = ExifInterface(imagePath)
            // 读取方向参数，默认返回1
            val orientation = exifInterface.getAttributeInt("Orientation", 1)
            // 将方向参数转换为实际度数
            degree = when (orientation) {
                // Only the plain rotation values are mapped, e.g. orientation 6 gives 90; mirrored
                // orientations such as 2, 4, 5 and 7 fall to 0.
                6 -> 90
                3 -> 180
                8 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            // Only IOException is caught here; other exceptions reach the caller, where compress
            // turns them into a null result.
            e.printStackTrace()
        }

        return degree
    }

    /**
     * Encodes as PNG, which is lossless, so the quality argument has no effect; with autoRecycle
     * true the bitmap is recycled and must not be used after the call.
     */
    fun toPngBytes(bmp : Bitmap,autoRecycle : Boolean) : ByteArray {
        val stream = ByteArrayOutputStream()

        bmp.compress(Bitmap.CompressFormat.PNG,100,stream)

        if(autoRecycle)
            bmp.recycle()

        // The bytes were already written by compress, so recycling above does not affect the
        // result.
        val result = stream.toByteArray()

        try {
            // Closing a ByteArrayOutputStream releases nothing; the try only covers the declared
            // IOException.
            stream.close()
        }catch (e : Exception) {
            e.printStackTrace()
        }

        return result
    }

    //存储图片至相册
    fun saveToAlbum(context : Context,name: String,file: File,cover: Boolean): String? {
        // Declared outside the try so the catch can delete a partly written copy.
        var dest : File? = null

        try {
            //创建路径
            val path = File(Environment.getExternalStorageDirectory(),"zan_eds");
            if(!path.exists())
                path.mkdir()

            //保存资源
            dest = File(path,name + "." + (if (cover) "gif" else "jpg"))
            // Overwrite is true, so an existing file with the same name is replaced.
            file.copyTo(dest,true)

            //通知系统
            val uri = Uri.fromFile(dest)
            if(uri != null) {
                // The media-scanner broadcast lets the gallery index the new file; the returned
                // value is the copy's absolute path.
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))

                return dest.absolutePath
            }
            return null
        } catch (e : Throwable) {
            // On any failure the destination file is deleted and null is returned.
            dest?.delete()
            return null
        }
    }

    /**
     * Writes into the same folder as saveAlbum's copies, always with a .jpg name, and returns the
     * absolute path or null; quality defaults to 70.
     */
    fun saveBitmapAsJpeg(context : Context,name : String,bitmap : Bitmap,quality : Int = 70) : String? {
        var dest : File? = null

        try {
            //创建路径
            val path = File(Environment.getExternalStorageDirectory(),"zan_eds");
            if(!path.exists())
                path.mkdir()

            //保存资源
            dest = File(path,name + ".jpg")

            val fos = FileOutputStream(dest)
            // Quality is passed straight to the JPEG encoder, which takes values from 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)

            //通知系统
            val uri = Uri.fromFile(dest)
            if(uri != null) {
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                fos.flush()
                fos.close()

                return dest.absolutePath
            }
            return null
        } catch (e : Throwable) {
            // Deletes the possibly partial JPEG so no broken file is left in the folder.
            dest?.delete()
            return null
        }
    }
}
