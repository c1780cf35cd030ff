/*
 * Lets the user change the password by entering the old one and the new one twice, then posting
 * them to the reset endpoint. Three text watchers call updateSubmitState on every change to
 * recolour the header's end action. The end listener re-checks the same conditions before sending,
 * so an incomplete form is ignored without any message. A loading dialog covers the request, and a
 * success closes the activity.
 */
package com.brinonia.app.pages.user.setting.security

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.fragments.BlockHeadFragment
import com.brinonia.app.models.Channel
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils

class ResetPassPassActivity : BaseAuthActivity() {

    private lateinit var headFT: BlockHeadFragment
    private lateinit var oldPassET: EditText
    private lateinit var newPassET: EditText
    private lateinit var confirmET: EditText

    /**
     * Assigned only when a request starts, and dismissed in both callbacks, so those callbacks
     * depend on that assignment having run first.
     */
    private lateinit var loader: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pass_pass)

        bindViews()
        setupListeners()
    }

    private fun bindViews() {
        headFT = supportFragmentManager.findFragmentById(R.id.head_fragment) as BlockHeadFragment
        oldPassET = findViewById(R.id.reset_pass_old_pass)
        newPassET = findViewById(R.id.reset_pass_new_pass)
        confirmET = findViewById(R.id.reset_pass_new_pass_confirm)
    }

    private fun setupListeners() {
        // Mirrors updateSubmitState: a tap does nothing unless the old password is non-empty, new
        // equals confirm, and new is non-empty.
        headFT.setEndListener {
            if (oldPassET.text.toString().isEmpty()) {
                return@setEndListener
            }
            // For example, new "abc" and confirm "abd" stop here. Two empty fields pass this check
            // but are caught by the next one.
            if (confirmET.text.toString() != newPassET.text.toString()) {
                return@setEndListener
            }
            if (newPassET.text.isEmpty()) {
                return@setEndListener
            }

            loader = DialogUtils.showLoadingDialog(this, "修改中")

            // Sends the password channel type with the new and old passwords. The first lambda is
            // the success path, and the second receives an error pair.
            ApiClient.postJson(
                this,
                "/user/password/reset",
                mapOf(
                    "channel" to Channel.PASSWORD.type,
                    "new_password" to newPassET.text.toString(),
                    "old_password" to oldPassET.text.toString()
                ),
                {
                    loader.dismiss()
                    DialogUtils.showToast(this, "修改成功")
                    this.finish()
                },
                { error ->
                    loader.dismiss()
                    // A non-empty error.second is shown as-is. Otherwise the code in error.first
                    // goes to handleErrorCode, and a generic toast with that code appears only if
                    // it returns false.
                    if (error.second.isNotEmpty()) {
                        DialogUtils.showToast(this, error.second)
                    } else {
                        if(!DialogUtils.handleErrorCode(this, error.first)){
                            DialogUtils.showToast(this, "修改失败：${error.first}")
                        }
                    }
                }
            )
        }

        // All three fields re-evaluate the submit styling on every change, so editing any one of
        // them can enable or disable the action's look.
        oldPassET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSubmitState()
            }
        })
        newPassET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSubmitState()
            }
        })
        confirmET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSubmitState()
            }
        })
    }

    /**
     * The theme colour signals a ready form and the secondary text colour an unready one. This
     * only restyles the action, so the end listener still runs its own checks.
     */
    private fun updateSubmitState() {
        if (oldPassET.text.toString().isNotEmpty() && confirmET.text.toString() == newPassET.text.toString() && newPassET.text.isNotEmpty()) {
            headFT.setEndStyle(colorRes = R.color.colorTheme)
        } else {
            headFT.setEndStyle(colorRes = R.color.colorTextSecond)
        }
    }
}
