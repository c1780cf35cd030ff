package com.brinonia.app

import android.app.Application
import android.content.Context

/** The application: keeps its context for the code that has none, and runs the start-up wiring once. */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        com.brinonia.app.util.ShareHelper.initWxApi(this)
        com.brinonia.app.util.ShareHelper.initWeibo(this)
        // The image library com.fenmetro.hmage loads its images through Glide.
        com.fenmetro.hmage.HmageConfig.imageLoaderWithSize = { c, iv, url, size, corner, placeholder ->
            val request = com.bumptech.glide.Glide.with(c).load(url).placeholder(placeholder).override(size)
            (if (corner > 0) request.transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.bumptech.glide.load.resource.bitmap.RoundedCorners(corner)) else request.centerCrop()).into(iv)
        }
        com.fenmetro.hmage.HmageConfig.imageLoader = { c, iv, url, placeholder -> com.bumptech.glide.Glide.with(c).load(url).placeholder(placeholder).into(iv) }
        com.fenmetro.hmage.HmageConfig.setFileCallback { c, url, _, done ->
            com.bumptech.glide.Glide.with(c).asFile().load(url).into(object : com.bumptech.glide.request.target.SimpleTarget<java.io.File>() {
                override fun onResourceReady(resource: java.io.File, transition: com.bumptech.glide.request.transition.Transition<in java.io.File>?) = done(resource)
            })
        }
    }

    companion object {
        lateinit var context: Context
    }
}
