/*
 * A screen for writing a post with text and up to nine photos, then publishing it. onCreate builds
 * the views, restores a saved draft, adds the add-photo tile, loads any photos passed in the
 * intent and binds the listeners. chosenPhotos is the shared selection: the picker results, the
 * camera result and the delete buttons all change it, and refreshPhotoGrid redraws the grid from
 * it with the add tile always kept as the grid's last child. On send, the images are compressed
 * and uploaded one by one, and once every upload succeeds the text and the URLs are posted as
 * JSON.
 */
package com.brinonia.app.pages.main.publish

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.widget.GridLayout
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.upload.ImageUploader
import com.brinonia.app.base.BaseInputActivity
import com.brinonia.app.broadcasts.PublishBroadcast
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CacheStore
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.bumptech.glide.Glide
import com.fenmetro.hmage.HmageConfig
import com.fenmetro.hmage.picker.Hmage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

class PublishPostActivity : BaseInputActivity() {
    private lateinit var photoGL: GridLayout
    private lateinit var backTV: TextView
    private lateinit var sendTV: TextView
    private lateinit var contentET: EditText
    /**
     * Holds the draft text under "draft_post". It is written on every edit and removed only after
     * a successful send.
     */
    private lateinit var aCache:CacheStore
    /**
     * Result 998 is handled only while this is non-null, and it is set back to null once its photo
     * has been re-encoded.
     */
    private var photoFile:File? = null


    /**
     * The current selection in display order. The uploaded URLs keep this same order.
     */
    var chosenPhotos = ArrayList<Hmage>()

    private class PublishClickListener(
            internal var activity: PublishPostActivity
    ) : View.OnClickListener {

        // Does nothing when there is no text and no photo, so an empty post is never sent.
        override fun onClick(v: View) {
            val content = activity.contentET.text.toString()
            if(content.isEmpty() && activity.chosenPhotos.size < 1) return
            val progressDialog  = DialogUtils.showLoadingDialog(this.activity, "正在发表", null)
            val images = activity.chosenPhotos.map { it.path }.toTypedArray()

            ImageUtils.compress(activity, images,{ compressed->
                if(compressed == null){
                    progressDialog.dismiss()
                    DialogUtils.showAlertDialog(activity, "图片处理失败", null, "确认",null, {})
                    return@compress
                }
                // Each slot is filled with an empty string first so that every callback writes to
                // its own index. For example, with three files where the second finishes first,
                // index 1 is filled and the count becomes 1, and send runs only when the count
                // reaches 3.
                val uploadResult = arrayListOf<String>()
                var uploadCount = 0
                compressed.forEachIndexed { index, file ->
                    uploadResult.add("")
                    ImageUploader().upload(activity, file.path, { url ->
                        uploadResult[index] = url
                        uploadCount += 1
                        if(uploadCount == compressed.size) {
                            activity.send(content, uploadResult)
                            progressDialog.dismiss()
                        }
                    }, {
                        // A failed upload only dismisses the dialog. The count then can't reach
                        // compressed.size, so send is not called for this tap.
                        progressDialog.dismiss()
                    })
                }

                //已选图片为空时的情况
                if(compressed.size == 0){
                    // With no photos, no upload callback exists to call send, so it is called here
                    // with an empty images list.
                    activity.send(content, uploadResult)
                    progressDialog.dismiss()
                }
            }, "publish")
        }
    }

    /**
     * Posts the text and the image URLs. On success it broadcasts, clears the draft and finishes
     * after the alert is confirmed. On failure it shows the server message if there is one;
     * otherwise handleErrorCode gets the code, and a toast with the code is the fallback.
     */
    private fun send(content:String, images:ArrayList<String>){
        ApiClient.postJson(this, "/zanmsgs", mapOf("content" to content, "images" to images), { _->
            PublishBroadcast.send(this, ZanmsgRepostSource.ZANMSG.type)
            aCache.remove("draft_post")
            DialogUtils.showAlertDialog(this, "发送成功", null, "确定", null, {
                finish()
            })
        }, { (code, message)->
            if(!message.isEmpty()){
                DialogUtils.showToast(this, message)
            }else{
                if(!DialogUtils.handleErrorCode(this, code)){
                    DialogUtils.showToast(this, "发布失败：$code")
                }
            }
        })
    }

    private fun loadChosenPhotos(){
        // A missing extra becomes an empty list, which leaves the current selection and the grid
        // as they are.
        val photos = this.intent?.getParcelableArrayListExtra<Hmage>("chosen") ?: ArrayList()
        if(photos.isNotEmpty()){
            chosenPhotos = photos
            refreshPhotoGrid()
        }
    }

    private fun initViews(){
        photoGL = findViewById(R.id.publish_post_photo)
        backTV = findViewById(R.id.publish_post_back)
        sendTV = findViewById(R.id.publish_post_send)
        contentET = findViewById(R.id.publish_post_content)

        aCache = CacheStore.getInstance(this)
        // Restores unsent text and puts the cursor at its end.
        var draft = aCache["draft_post"] ?: ""
        if(!draft.isEmpty()){
            contentET.setText(draft)
            contentET.setSelection(draft.length)
        }
    }

    private fun bindListeners(){
        sendTV.setOnClickListener(PublishClickListener(this))

        backTV.setOnClickListener {
            finish()
        }

        contentET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Saves the whole text after each change, so leaving the screen keeps the draft.
                aCache.put("draft_post", contentET.text.toString())
            }
        })
    }

    /**
     * Creates the add tile only once. refreshPhotoGrid relies on it being the last child of
     * photoGL.
     */
    private fun addPhotoButton(){
        val addButton = ImageView(this)
        addButton.scaleType = ImageView.ScaleType.FIT_XY

        val lp = FrameLayout.LayoutParams(CommonUtils.getMenuItemWidth(), CommonUtils.getMenuItemWidth())
        lp.topMargin = 10
        lp.leftMargin = 10
        addButton.layoutParams = lp

        addButton.setImageResource(R.drawable.ic_add)
        photoGL.addView(addButton)
        addButton.setOnClickListener {
            doIfPermitted("android.permission.READ_EXTERNAL_STORAGE") {
                // Passes the current selection and the limit of 9 so the picker starts with these
                // photos already chosen.
                HmageConfig.startPickerWithChosen(this, 9, true, chosenPhotos.toTypedArray())
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results leave the selection unchanged.
        if(resultCode != Activity.RESULT_OK) return
        when(requestCode){
            998 -> {
                if (photoFile == null) return
                // Decoding and writing the JPEG at quality 50 run off the main thread. The list
                // and the grid are then changed on Main.
                GlobalScope.launch {
                    val tmpname = "post_${System.currentTimeMillis()}"
                    val tmpFile = File.createTempFile(tmpname, ".jpg", CommonUtils.getOnceDir(applicationContext))
                    val bitmap = BitmapFactory.decodeFile(photoFile!!.absolutePath)
                    val fos = FileOutputStream(tmpFile)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos)
                    fos.flush()
                    fos.close()
                    bitmap.recycle()
                    withContext(Dispatchers.Main){
                        chosenPhotos.add(Hmage(0L, tmpFile.absolutePath))
                        refreshPhotoGrid()
                    }
                    photoFile = null
                    // The temp file is deleted only when the process exits, so its path stays
                    // valid for the later upload.
                    tmpFile.deleteOnExit()
                }

            }

            30927 -> {
                if (data == null) return
                val newChosen = data.getParcelableArrayListExtra<Hmage>("chosen") ?: ArrayList()
                // A single camera shot is added to the selection; any other result replaces it.
                // For example, with 3 chosen, a camera shot gives 4, while a picker result of 2
                // gives 2.
                if(newChosen.size == 1 && data.getBooleanExtra("fromCamera", false)){
                    chosenPhotos.add(newChosen[0])
                }else {
                    chosenPhotos = newChosen
                }
                refreshPhotoGrid()
            }
        }

    }

    /**
     * Rebuilds every photo tile from chosenPhotos and sets the visibility of the add tile.
     */
    private fun refreshPhotoGrid(){
        // the last child is the add button and is kept
        val viewCnt = photoGL.childCount
        // Removes all children except the last one; this assumes the add tile is already present.
        photoGL.removeViews(0, viewCnt - 1)

        CommonUtils.logInfo(chosenPhotos.toString())

        for(h in this.chosenPhotos){
            val layout = View.inflate(this, R.layout.view_publish_post_grid_item, null)
            val lp = FrameLayout.LayoutParams(CommonUtils.getMenuItemWidth(), CommonUtils.getMenuItemWidth())
            lp.topMargin = 10
            lp.leftMargin = 10
            layout.layoutParams = lp

            // Inserts before the add tile so that the tile stays last.
            photoGL.addView(layout, photoGL.childCount - 1)

            var iv = layout.findViewById<ImageView>(R.id.publish_post_grid_item_iv_bg)
            var del = layout.findViewById<ImageView>(R.id.publish_post_grid_item_iv_delete)
            Glide.with(this).load(h.path).override(CommonUtils.getMenuItemWidth(), CommonUtils.getMenuItemWidth()).centerCrop().into(iv)

            del.setOnClickListener {
                photoGL.removeView(layout)
                // Removes the first entry equal to h, using Hmage's equality.
                this.chosenPhotos.remove(h)
                // childCount includes the add tile, so a value above 9 means nine photos. For
                // example, deleting one of nine photos leaves 9 children, and the tile is shown
                // again.
                if(photoGL.childCount > 9){
                    photoGL.getChildAt(photoGL.childCount - 1).visibility = View.GONE
                } else {
                    photoGL.getChildAt(photoGL.childCount - 1).visibility = View.VISIBLE
                }
            }
        }

        // hide the add button once nine photos are shown
        if(photoGL.childCount > 9){
            photoGL.getChildAt(photoGL.childCount - 1).visibility = View.GONE
        } else {
            photoGL.getChildAt(photoGL.childCount - 1).visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_publish)

        // This order matters: the add tile must exist before loadChosenPhotos calls
        // refreshPhotoGrid.
        initViews()
        addPhotoButton()
        loadChosenPhotos()
        bindListeners()
    }
}
