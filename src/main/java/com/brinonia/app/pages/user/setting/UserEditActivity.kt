/*
 * Lets the user view and edit their profile: it loads the current data through UserRepository,
 * fills the form, and gathers gender, intro, nickname and a cropped avatar before saving. onCreate
 * binds the views first, then starts the fetch, then wires the listeners. The fetch callback fills
 * the fields and resets gender and genderChoose. The avatar path runs from the picker (request
 * 30927) to the cropper and then to a JPEG held in tempPhoto, while gender comes back from
 * ChooseActivity (request 799). Saving uploads tempPhoto first when it is set, adds the returned
 * URL to the update map, and then PUTs /user/info.
 */
package com.brinonia.app.pages.user.setting

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson

import com.brinonia.app.R
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseInputActivity
import com.brinonia.app.models.ChooseModel
import com.brinonia.app.pages.common.ChooseActivity
import com.brinonia.app.upload.ImageUploader
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.fenmetro.hmage.HmageConfig
import com.fenmetro.hmage.picker.Hmage
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.io.File

class UserEditActivity : BaseInputActivity() {
    private val serializer = Gson()
    /**
     * Cropped avatar saved as a JPEG and waiting for upload. A non-null value means a new avatar
     * is pending, and the file is deleted on back, on destroy or after a successful save.
     */
    private var tempPhoto: File? = null
    /**
     * Nickname as last loaded or saved. The save click compares the field against it to decide
     * whether to send a "nickname" key.
     */
    private var originalNickname = ""

    /**
     * Gender code 0, 1 or 2, matching the ChooseModel values, and sent unchanged on save.
     */
    private var gender = 0
    /**
     * Sent as JSON to ChooseActivity. The third argument marks the selected entry.
     */
    private var genderChoose: ArrayList<ChooseModel> = arrayListOf(
        ChooseModel("男", 0, false),
        ChooseModel("女", 1, false),
        ChooseModel("保密", 2, false))

    /**
     * Created on each save click. The save callbacks dismiss it, so they rely on a click having
     * happened first.
     */
    private lateinit var loader: Dialog

    private lateinit var backTV: TextView
    private lateinit var avatarLL: LinearLayout
    private lateinit var avatarCIV: CircleImageView
    private lateinit var nicknameET: EditText
    private lateinit var genderLL: LinearLayout
    private lateinit var genderTV: TextView
    private lateinit var idET: EditText
    private lateinit var introET: EditText
    private lateinit var regDateET: EditText
    private lateinit var saveTV: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_edit)
        bindViews()
        loadUserInfo()
        setListeners()
    }

    /**
     * Removes a cropped avatar that was never saved.
     */
    override fun onDestroy() { super.onDestroy(); tempPhoto?.delete() }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Non-OK results of other requests are dropped, but crop results always pass so the error
        // branch below can report them.
        if (resultCode != Activity.RESULT_OK && requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) return
        when (requestCode) {
            799 -> {
                data ?: return
                // ChooseActivity returns the picked value in "res", and a missing extra falls back
                // to 0. For example, res 2 sets the third label, sets gender to 2 and marks only
                // the third model as selected, so reopening the chooser shows that choice.
                val resultCode = data.getIntExtra("res", 0)
                when (resultCode) {
                    0 -> genderTV.text = "男"
                    1 -> genderTV.text = "女"
                    2 -> genderTV.text = "保密"
                }
                gender = resultCode
                genderChoose = arrayListOf(
                    ChooseModel("男", 0, resultCode == 0),
                    ChooseModel("女", 1, resultCode == 1),
                    ChooseModel("保密", 2, resultCode == 2))
            }
            30927 -> {
                data ?: return
                // The picker was opened for one image, so only the first chosen item's path is
                // used.
                val images = data.getParcelableArrayListExtra<Hmage>("chosen") ?: ArrayList()
                GlobalScope.launch(Dispatchers.Main) {
                    // yield once before starting the cropper
                    delay(0)
                    // Uses a rectangle on API level P and above and an oval below it, always at a
                    // 1:1 ratio. The cropper's result comes back to this method under
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(Uri.fromFile(File(images[0].path)))
                        .setCropShape(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) CropImageView.CropShape.RECTANGLE
                               else CropImageView.CropShape.OVAL)
                        .setAspectRatio(1, 1).start(this@UserEditActivity)
                }
            }
        }
        // A separate when block handles the crop code, which passed the early return even when its
        // result was not OK.
        when (requestCode) {
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                val result = CropImage.getActivityResult(data)
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val resultUri = result.uri
                        val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, resultUri)

                        // save image to a temp file
                        val path = ImageUtils.saveBitmapAsJpeg(this, "avatar_temp", bitmap)
                        // Path kept for upload on save. The avatar view shows the cropped image at
                        // once, though nothing is stored on the server yet.
                        tempPhoto = File(path)

                        // show image
                        ImageUtils.loadImage(applicationContext, avatarCIV, resultUri)
                    }
                    CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> DialogUtils.showToast(this, "裁剪失败：${result.error?.message}")
                }
            }
        }
    }

    /**
     * reload is passed through to fetchAuthorInfo and defaults to false. The success callback
     * fills the form and resets the gender state, and the failure callback only shows messages.
     */
    private fun loadUserInfo(reload: Boolean = false) {
        UserRepository.fetchAuthorInfo(
            this, null, reload, { authorState ->
                nicknameET.setText(authorState.nickname, TextView.BufferType.EDITABLE)
                ImageUtils.loadImage(this, avatarCIV, authorState.avatar)
                originalNickname = authorState.nickname
                gender = authorState.gender
                when (authorState.gender) {
                    0 -> genderTV.text = "男"
                    1 -> genderTV.text = "女"
                    2 -> genderTV.text = "保密"
                }
                // The nickname field starts disabled in bindViews and is enabled only when the
                // server reports it changeable; this callback never disables it again.
                if (authorState.nickname_changeable)
                    nicknameET.isEnabled = true
                genderChoose = arrayListOf(
                    ChooseModel("男", 0, authorState.gender == 0),
                    ChooseModel("女", 1, authorState.gender == 1),
                    ChooseModel("保密", 2, authorState.gender == 2))
                idET.setText(authorState.user_id.toString(), TextView.BufferType.EDITABLE)
                // ID and registration date are display-only.
                idET.isEnabled = false
                introET.setText(authorState.self_intro, TextView.BufferType.EDITABLE)
                regDateET.setText(authorState.reg_date, TextView.BufferType.EDITABLE)
                regDateET.isEnabled = false
            },
            { errorPair ->
                val (errCode, errMsg) = errorPair
                // A server message wins first. Otherwise, a true result from handleErrorCode means
                // the code was handled, and any other case gets a generic toast with the code.
                when {
                    errMsg.isNotEmpty() -> DialogUtils.showToast(this, errMsg)
                    DialogUtils.handleErrorCode(this, errCode) -> { }
                    else -> DialogUtils.showToast(this, "获取失败：$errCode")
                }
            }
        )
    }

    private fun bindViews() {
        backTV = findViewById(R.id.activity_user_edit_back)
        avatarLL = findViewById(R.id.activity_user_edit_avatar_box)
        avatarCIV = findViewById(R.id.activity_user_edit_avatar)
        nicknameET = findViewById(R.id.activity_user_edit_nickname)
        nicknameET.isEnabled = false
        genderLL = findViewById(R.id.activity_user_edit_gender_box)
        genderTV = findViewById(R.id.activity_user_edit_gender)
        idET = findViewById(R.id.activity_user_edit_id)
        introET = findViewById(R.id.activity_user_edit_intro)
        regDateET = findViewById(R.id.activity_user_edit_reg_date)
        saveTV = findViewById(R.id.activity_user_edit_save)
    }

    private fun setListeners() {
        // Gaining focus shows a dialog warning that the nickname can change only once. Confirming
        // makes the field focusable again, requests focus and forces the soft keyboard open.
        nicknameET.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                DialogUtils.showAlertDialog(
                    this, "昵称只能修改一次", "提示", "确认", "取消",
                    { confirmed ->
                        if (confirmed == true) {
                            nicknameET.isFocusable = true
                            nicknameET.isFocusableInTouchMode = true
                            nicknameET.requestFocus()
                            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                        }
                    }
                )
            }
        }

        backTV.setOnClickListener {
            tempPhoto?.delete()
            finish()
        }

        avatarLL.setOnClickListener {
            // The picker opens inside doIfPermitted with READ_EXTERNAL_STORAGE.
            doIfPermitted(android.Manifest.permission.READ_EXTERNAL_STORAGE) {
                HmageConfig.startPicker(this, 1, true)
            }
        }

        genderLL.setOnClickListener {
            val intent = Intent(this, ChooseActivity::class.java)
            intent.putExtra("title", "性别")
            // genderChoose starts with nothing selected and is replaced by loadUserInfo or by an
            // earlier 799 result.
            intent.putExtra("chooseData", serializer.toJson(genderChoose))
            intent.putExtra("key", "gender")
            // The result is handled under 799 in onActivityResult.
            startActivityForResult(intent, 799)
        }

        introET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Cuts the intro to 40 characters and puts the cursor at the end; pasting 45
                // characters keeps the first 40. The setText call fires this watcher again, but
                // the length is then 40, so it stops.
                if (introET.text.length > 40) {
                    introET.setText(p0.toString().substring(0, 40))
                    introET.setSelection(40)
                    DialogUtils.showToast(this@UserEditActivity, "最多40个字")
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        introET.filters = arrayOf(NewlineFilter())

        saveTV.setOnClickListener {
            // self_intro and gender are always sent, nickname only when it changed, and avatar
            // only after a successful upload.
            val updates = mutableMapOf<String, Any>()
            updates["self_intro"] = introET.text.toString()
            updates["gender"] = gender
            if (nicknameET.text.toString() != originalNickname)
                updates["nickname"] = nicknameET.text.toString()

            loader = DialogUtils.showLoadingDialog(this, "保存中")
            // With a pending avatar, the save runs from the upload's success callback. An upload
            // failure only dismisses the loader and saves nothing. Without a pending avatar, the
            // update is sent at once.
            tempPhoto?.run {
                ImageUploader().upload(this@UserEditActivity, this.path,
                    { url ->
                        updates["avatar"] = url
                        updateUserInfo(updates)
                    },
                    { loader.dismiss() }
                )
            } ?: updateUserInfo(updates)
        }
    }

    /**
     * Returns an empty string only when the inserted text is exactly one newline, and null
     * otherwise to keep the source. Pasted text with newlines inside it still gets through.
     */
    class NewlineFilter : InputFilter {
        override fun filter(
            source: CharSequence?, start: Int, end: Int,
            dest: Spanned?, dstart: Int, dend: Int
        ): CharSequence? {
            return if (source.toString().contentEquals("\n")) "" else null
        }
    }

    /**
     * Sends the map as JSON with PUT to /user/info. Success and failure both dismiss the loader
     * created by the save click.
     */
    private fun updateUserInfo(updates: Map<String, Any>) {
        ApiClient.putJson(
            this, "/user/info", updates,
            {
                UserRepository.clearUserCache(this)
                // After a successful nickname change, the field is locked and the baseline
                // updated, so later saves do not resend the nickname.
                if (nicknameET.text.toString() != originalNickname) {
                    nicknameET.isEnabled = false
                    originalNickname = nicknameET.text.toString()
                }
                loader.dismiss()
                DialogUtils.showToast(this, "保存成功")

                // success
                UserRepository.clearUserCache(this)
                // Tells any registered receiver for "author_info_updated" that the profile
                // changed.
                sendBroadcast(Intent("author_info_updated"))
                tempPhoto?.delete()
                // Cleared so the next save does not upload the same avatar again.
                tempPhoto = null
            },
            { errorPair ->
                val (errCode, errMsg) = errorPair
                when {
                    errMsg.isNotEmpty() -> DialogUtils.showToast(this, errMsg)
                    DialogUtils.handleErrorCode(this, errCode) -> { }
                    else -> DialogUtils.showToast(this, "保存失败：$errCode")
                }
                // On failure tempPhoto is kept, so a retry uploads the avatar again.
                loader.dismiss()
            }
        )
    }
}
