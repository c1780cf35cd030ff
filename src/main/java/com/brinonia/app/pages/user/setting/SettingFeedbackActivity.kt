/*
 * Collects feedback text and a contact field and posts them together with the stored device
 * string. One shared text watcher recolours the submit button based on the content field alone.
 * Tapping the contact label focuses its field. Submit sends a JSON request that closes the screen
 * on success.
 */
package com.brinonia.app.pages.user.setting

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore

class SettingFeedbackActivity : BaseAuthActivity() {
    private lateinit var contentInput: EditText
    private lateinit var numberLabel: TextView
    private lateinit var numberInput: TextView
    private lateinit var submitText: TextView
    /**
     * Both inputs share this watcher, but afterTextChanged checks only the content field:
     * non-empty content gives the primary background and empty content gives grey. Editing the
     * contact field just re-applies the same rule.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            if (contentInput.text.toString().isNotEmpty()) {
                submitText.background = ContextCompat.getDrawable(this@SettingFeedbackActivity, R.drawable.bg_radius_primary)
            } else {
                submitText.background = ContextCompat.getDrawable(this@SettingFeedbackActivity, R.drawable.bg_radius_grey)
            }
        }

        override fun beforeTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }
    }

    private fun findViewById() {
        contentInput = findViewById(R.id.feedback_content_input)
        numberLabel = findViewById(R.id.feedback_number_label)
        numberInput = findViewById(R.id.feedback_number)
        submitText = findViewById(R.id.feedback_submit)
    }

    private fun setListeners() {
        contentInput.addTextChangedListener(textWatcher)
        numberInput.addTextChangedListener(textWatcher)

        numberLabel.setOnClickListener {
            numberInput.requestFocus()
        }

        submitText.setOnClickListener {
            // Empty content sends nothing and shows nothing; whitespace-only text counts as
            // non-empty here and is submitted. The contact field is never checked and may be
            // empty.
            if (contentInput.text.toString().isEmpty()) {
                return@setOnClickListener
            }

            // Posts to /feedback with the keys contact, content and device_info, the last one read
            // from PrefsStore under the key device. On success a toast is shown and finish closes
            // the screen.
            ApiClient.postJson(this, "/feedback", mapOf(
                Pair("contact", numberInput.text.toString()),
                Pair("content", contentInput.text.toString()),
                Pair("device_info", PrefsStore.getString(this, "device"))
            ), {
                DialogUtils.showToast(this, "提交成功")
                finish()
            }, {
                // On failure the screen stays open with both fields unchanged, so submit can be
                // tapped again.
                DialogUtils.showToast(this, "提交失败")
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_feedback)
        findViewById()
        setListeners()
    }
}
