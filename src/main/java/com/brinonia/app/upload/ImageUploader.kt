package com.brinonia.app.upload

import android.content.Context
import com.brinonia.app.models.ImageRes
import com.brinonia.app.util.ApiClient
import com.github.kittinunf.fuel.core.FileDataPart
import com.google.gson.Gson
import java.io.File

/**
 * 上传图片：POST /upload/image（multipart，字段 file），返回 ImageRes，其 image_info.src 为图片地址。
 */
class ImageUploader {

    fun upload(context: Context, path: String, ok: (String) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        ApiClient.postForm(context, "/upload/image", listOf(), listOf(FileDataPart(File(path), name = "file")), {
            val src = try {
                Gson().fromJson(it, ImageRes::class.java)?.image_info?.src
            } catch (e: Throwable) {
                null
            }
            if (src.isNullOrEmpty()) no(Pair(99999, "")) else ok(src)
        }, no)
    }
}
