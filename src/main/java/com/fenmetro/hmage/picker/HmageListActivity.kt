/*
 * Lets the user pick images from the media store in a four-column grid, switch albums from a
 * spinner, browse full-size images or take a photo, and returns the picks as the "chosen" extra.
 * The starting extras limit, chosen and showCamera set up the adapter. Each spinner selection
 * stores the album id in bucket and loads that album's cursor. Adapter callbacks refresh the
 * finish label, open HmageOriginActivity or start the camera, and onActivityResult either syncs
 * the browser's selection or ends the page through done.
 */
package com.fenmetro.hmage.picker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import com.fenmetro.hmage.HmageConfig
import com.fenmetro.hmage.R
import java.io.File

/**
 * 选图页面：相册内的图片网格（可带拍照格）、相册切换、按序号选取，完成后以 "chosen" 返回
 */
class HmageListActivity : AppCompatActivity() {

    /**
     * Holds the image cursor and the current selection; every listener below reads chosenImages
     * from it.
     */
    private lateinit var adapter: ImagePickerAdapter
    private lateinit var finish: TextView

    /**
     * Album id of the spinner's current item, 0 until the first selection; handed to the browser
     * so it pages through the same album.
     */
    private var bucket: Long = 0L
    private var limit: Int = 0
    /**
     * Target file of the pending capture, set in takePhoto before the camera starts and read when
     * its result arrives.
     */
    private var photo: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme has to be set before setContentView so that the layout inflates with it.
        setTheme(HmageConfig.theme)
        setContentView(R.layout.hmage_activity_list)

        // A missing intent and a missing extra both give 0.
        limit = intent?.getIntExtra("limit", 0) ?: 0
        val chosen: ArrayList<Hmage> = intent?.getParcelableArrayListExtra("chosen") ?: ArrayList()

        // The album spinner's first selection ("全部") loads the images.
        adapter = ImagePickerAdapter(chosen, null, limit, intent?.getBooleanExtra("showCamera", false) ?: false)
        val images = findViewById(R.id.hmage_list_images) as RecyclerView
        images.layoutManager = GridLayoutManager(this, 4)
        images.adapter = adapter

        adapter.setOnSelectionChangedListener { showCount() }
        adapter.setOnImageClickListener { HmageOriginActivity.start(this, bucket, it, adapter.chosenImages, limit) }
        adapter.setOnCameraClickListener { takePhoto() }

        // "全部" 在前，其后每个相册一项；选中后按相册重查
        val album = findViewById(R.id.hmage_list_album) as Spinner
        // Inside apply, this is the AlbumAdapter, so the activity is named as
        // this@HmageListActivity for the bucket query.
        album.adapter = AlbumAdapter(this, arrayListOf(MediaQuery.queryAllBucket(this))).apply { addBuckets(MediaQuery.queryBuckets(this@HmageListActivity)) }
        album.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                bucket = id
                // If queryImages returns null, the grid keeps its previous cursor.
                MediaQuery.queryImages(this@HmageListActivity, id)?.let { adapter.changeCursor(it) }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        finish = findViewById(R.id.hmage_list_finish) as TextView
        finish.setOnClickListener { done(adapter.chosenImages, false) }
        (findViewById(R.id.hmage_list_back) as TextView).setOnClickListener { finish() }
        showCount()
    }

    override fun onDestroy() {
        // Detaches the cursor and closes the one returned; the null check covers an adapter that
        // never received one.
        adapter.swapCursor(null)?.close()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled browser or camera leaves the page unchanged.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 30926 && data != null) {
            // 原图页点了完成则直接返回，否则只同步选取
            val chosen: ArrayList<Hmage> = data.getParcelableArrayListExtra("chosen") ?: ArrayList()
            // Pressing done in the browser ends this page with the browser's selection.
            if (data.getBooleanExtra("finish", false)) {
                done(chosen, false)
            } else {
                adapter.setChosenImages(chosen)
                showCount()
            }
        } else if (requestCode == 30928 && photo != null) {
            // The captured file is returned alone, with 0 in the id slot and fromCamera set to
            // true.
            done(arrayListOf(Hmage(0L, photo!!.absolutePath)), true)
        }
    }

    private fun takePhoto() {
        // Without camera permission, this call only asks for it and returns; the capture does not
        // start.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 30928)
            return
        }
        val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "hmage_${System.currentTimeMillis()}.jpg")
        photo = file
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The authority matches HmageProvider's entry in the manifest.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.hmage", file))
        // Lets the camera app write through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, 30928)
    }

    private fun showCount() {
        // For 3 picks, limit 9 shows "3/9" and limit 0 shows "3".
        finish.text = resources.getString(R.string.finish_with_count, if (limit > 0) "${adapter.chosenImages.size}/$limit" else adapter.chosenImages.size.toString())
    }

    /**
     * This is the only place a result is set, so every returned result carries both chosen and
     * fromCamera.
     */
    private fun done(chosen: ArrayList<Hmage>, fromCamera: Boolean) {
        val intent = Intent()
        intent.putExtra("chosen", chosen)
        intent.putExtra("fromCamera", fromCamera)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
