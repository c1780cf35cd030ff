/*
 * Holds process-wide settings for an image picker and image browser. Host code assigns loader
 * callbacks, a theme and a debug flag, which stay null or at their defaults until set. The picker
 * entry points start HmageListActivity for a result with request code 30927, passing the limit,
 * the camera flag and any already chosen images as extras. openBrowser shows a HmageBrowserDialog
 * and uses browserOpen to keep a second one from opening until the dialog's close callback resets
 * it.
 */
package com.fenmetro.hmage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.util.Log
import android.widget.ImageView
import com.fenmetro.hmage.browser.HmageBrowserDialog
import com.fenmetro.hmage.picker.Hmage
import com.fenmetro.hmage.picker.HmageListActivity
import java.io.File

object HmageConfig {
    var imageLoaderWithSize: ((Context, ImageView, String, Int, Int, Int) -> Unit)? = null
    var imageLoader: ((Context, ImageView, String, Int) -> Unit)? = null
    var bitmapLoader: ((Context, String, Int, (Bitmap) -> Unit) -> Unit)? = null
    var fileLoader: ((Context, String, String, Int, Any) -> Unit)? = null
    var thumbnailLoader : ((Context,String,Int,Pair<Int,Int>,(Bitmap)->Unit)->Unit)? = null
    var onStart: ((Context) -> Unit)? = null
    var onClose: ((Context) -> Unit)? = null
    var debugEnabled: Boolean = false
    /**
     * Set in openBrowser and cleared only by the dialog's close callback.
     */
    private var browserOpen = false
    var theme: Int = R.style.Hmage_Light
    val isEnabled = true

    /**
     * Read once from the system display metrics when the object is first accessed, so later
     * rotation or resizing does not change it.
     */
    val screenWidth = Resources.getSystem().displayMetrics.widthPixels

    val screenHeight = Resources.getSystem().displayMetrics.heightPixels

    internal var fileCallback: ((Context, String, Int, (File) -> Unit) -> Unit)? = null

    fun setFileCallback(callback : ((Context, String, Int, (File) -> Unit) -> Unit)?){
        fileCallback = callback
    }

    fun startPicker(
        activity: Activity?,
        limit: Int,
        showCamera: Boolean
    ) {
        // A null activity returns silently, and the caller then gets no activity result.
        if (activity==null)return
        activity.startActivityForResult(Intent(activity, HmageListActivity::class.java).apply {
            putExtra("limit", limit)
            putExtra("showCamera", showCamera)
        }, 30927)
    }

    fun startPickerWithChosen(
        activity: Activity?,
        limit: Int,
        showCamera: Boolean,
        chosen: Array<Hmage>
    ) {
        if (activity==null)return
        activity.startActivityForResult(Intent(activity, HmageListActivity::class.java).apply {
            putExtra("limit", limit)
            putExtra("showCamera", showCamera)
            putExtra("chosen", ArrayList(chosen.toList()))
        }, 30927)
    }

    fun startPickerFromFragment(
        fragment: Fragment?,
        limit: Int,
        showCamera: Boolean
    ) {
        if (fragment==null)return
        // Started from the fragment, so the result with code 30927 is delivered to the fragment's
        // onActivityResult.
        fragment.startActivityForResult(Intent(fragment.activity, HmageListActivity::class.java).apply {
            putExtra("limit", limit)
            putExtra("showCamera", showCamera)
        }, 30927)
    }

    fun openBrowser(
        manager: FragmentManager,
        list: ArrayList<String>,
        start: Int,
        snaps: ArrayList<String>
    ): HmageBrowserDialog? {
        // Only one browser may be open at a time
        if (browserOpen) return null
        browserOpen = true
        return HmageBrowserDialog().apply {
            arguments = Bundle().apply {
                putStringArrayList("list", list)
                putStringArrayList("snaps", snaps)
                putInt("start", start)
            }
        }.also {
            it.show(manager, "Hmage_browse")
            // Resets the flag when the dialog reports that it closed. Until then, every further
            // openBrowser call returns null.
            it.close { browserOpen = false }
        }
    }

    /**
     * Logs at info level under the tag "Hmage", but only while debugEnabled is true.
     */
    fun log(msg: String) {
        if (debugEnabled) {
            Log.i("Hmage", msg)
        }
    }
}
