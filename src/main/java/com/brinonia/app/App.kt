package com.brinonia.app

import android.app.Application
import android.content.Context
import com.brinonia.app.util.ShareHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.fenmetro.hmage.HmageConfig
import java.io.File

/** The application: keeps its context for the code that has none, and runs the start-up wiring once. */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        ShareHelper.initWxApi(this)
        ShareHelper.initWeibo(this)
        // The image library com.fenmetro.hmage loads its images through Glide.
        HmageConfig.imageLoaderWithSize = { c, iv, url, size, corner, placeholder ->
            val request = Glide.with(c).load(url).placeholder(placeholder).override(size)
            (if (corner > 0) request.transform(CenterCrop(), RoundedCorners(corner)) else request.centerCrop()).into(iv)
        }
        HmageConfig.imageLoader = { c, iv, url, placeholder -> Glide.with(c).load(url).placeholder(placeholder).into(iv) }
        HmageConfig.setFileCallback { c, url, _, done ->
            Glide.with(c).asFile().load(url).into(object : SimpleTarget<File>() {
                override fun onResourceReady(resource: File, transition: Transition<in File>?) = done(resource)
            })
        }
    }

    companion object {
        lateinit var context: Context
    }
}
