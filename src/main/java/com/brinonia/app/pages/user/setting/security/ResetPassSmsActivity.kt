/*
 * Lets a signed-in user reset the login password with an SMS code sent to the phone number stored
 * in preferences. onCreate reads that number, binds the views and then wires the listeners, which
 * need the views already bound. Tapping the get-code label posts to the SMS sender; on success it
 * marks a code as sent and starts a once-a-second timer whose task counts the shared countdown
 * field down and updates the label on the main thread. Field watchers recolor the header's end
 * action while the submit rule holds, and tapping that action posts the reset after checking the
 * same rule again.
 */
package com.brinonia.app.pages.user.setting.security

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.fragments.BlockHeadFragment
import com.brinonia.app.models.Channel
import com.brinonia.app.models.SmsSymbol
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 通过短信获得验证码重置密码
 */
class ResetPassSmsActivity : BaseAuthActivity() {

    /**
     * Set only after a successful send and never cleared here, so one sent code keeps this part of
     * the submit rule satisfied for the rest of the screen.
     */
    private var codeSent = false
    /**
     * Reassigned for each request and dismissed in both the success and failure callbacks of that
     * request.
     */
    private lateinit var loader: Dialog

    lateinit var getCodeTV: TextView
    var sliderTask: TimerTask? = null
    private var sliderTimer: Timer? = null
    /**
     * Holds 60 while no countdown runs; the get-code click is ignored for any other value, so a
     * new send cannot start mid-countdown.
     */
    var countdown: Int = 60

    private lateinit var headFT: BlockHeadFragment
    private lateinit var phoneTV: TextView
    private lateinit var codeET: EditText
    private lateinit var newPassET: EditText
    private lateinit var confirmET: EditText

    private var phoneNumber: String = ""

    private fun initViews() {
        headFT =
            supportFragmentManager.findFragmentById(R.id.reset_pass_head) as BlockHeadFragment
        phoneTV = findViewById(R.id.reset_pass_phone)
        codeET = findViewById(R.id.reset_pass_code)
        getCodeTV = findViewById(R.id.reset_pass_get_code)
        newPassET = findViewById(R.id.reset_pass_new_pass)
        confirmET = findViewById(R.id.reset_pass_new_pass_confirm)

        // Only numbers longer than ten characters are masked: "13800001234" shows as "+86
        // 138****1234"; shorter numbers leave the label untouched.
        if (phoneNumber.length > 10) {
            phoneTV.text = "+86 ${phoneNumber.substring(0, 3)}****${
                phoneNumber.substring(
                    phoneNumber.length - 4, phoneNumber.length
                )
            }"
        }
    }

    private fun setListeners() {
        getCodeTV.setOnClickListener {
            if (countdown == 60) {
                loader = DialogUtils.showLoadingDialog(this, "验证码发送中")
                // A failed send leaves codeSent and countdown unchanged, so the label can be
                // tapped again right away.
                ApiClient.postJson(
                    this@ResetPassSmsActivity,
                    "/sms_sender",
                    mapOf(
                        "phone" to phoneNumber,
                        "sms_symbol" to SmsSymbol.RESET_LOGIN_PASSWD.type
                    ),
                    {
                        DialogUtils.showToast(this, "验证码已发送")
                        codeSent = true
                        loader.dismiss()
                        startCountdown()
                    },
                    {
                        loader.dismiss()
                        // A server message wins; otherwise handleErrorCode gets the code, and the
                        // generic toast with the code appears only when it returns false.
                        if (it.second.isNotEmpty()) {
                            DialogUtils.showToast(this, it.second)
                        } else {
                            if (DialogUtils.handleErrorCode(this, it.first) == false) {
                                DialogUtils.showToast(this, "验证码发送失败：${it.first}")
                            }
                        }
                    }
                )
            }
        }
        headFT.setEndListener {
            // Same rule as updateSubmitState: a six-character code, a sent code, and equal
            // non-empty passwords. The two copies must change together, or the header color would
            // disagree with what a tap does. When the rule fails the tap does nothing.
            if (codeET.text.toString().length == 6 && codeSent && confirmET.text.toString() == newPassET.text.toString() && newPassET.text.length > 0) {
                loader = DialogUtils.showLoadingDialog(this, "修改中")
                ApiClient.postJson(
                    this@ResetPassSmsActivity,
                    "/user/password/reset",
                    mapOf(
                        "channel" to Channel.SMS.type,
                        "new_password" to newPassET.text.toString(),
                        "sms_code" to codeET.text.toString()

                    ),
                    {
                        loader.dismiss()
                        DialogUtils.showToast(this, "修改成功")
                        // Stores 1 under a key built from the saved phone number plus
                        // "_password_status".
                        PrefsStore.saveInt(
                            this,
                            "${PrefsStore.getString(this, "phone_number")}_password_status",
                            1
                        )
                        finish()
                    },
                    {
                        loader.dismiss()
                        if (it.second.isNotEmpty()) {
                            DialogUtils.showToast(this, it.second)
                        } else {
                            if (DialogUtils.handleErrorCode(this, it.first) == false) {
                                DialogUtils.showToast(this, "修改失败：${it.first}")
                            }
                        }
                    }
                )
            }
        }

        codeET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSubmitState()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        newPassET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSubmitState()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        confirmET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSubmitState()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun startCountdown() {
        // Cancelling any earlier task and timer before resetting to 60 keeps two timers from
        // decrementing the same field.
        sliderTask?.cancel()
        sliderTimer?.cancel()
        countdown = 60
        val t = Timer()
        sliderTimer = t
        val task = CountdownTask(this)
        // Zero delay with a 1000 ms period: the first tick runs at once and shows "(59)", and the
        // ticks from 59 down to 0 take sixty runs.
        t.schedule(task, 0, 1000)
        sliderTask = task
    }

    private fun updateSubmitState() {
        if (codeET.text.toString().length == 6 && codeSent && confirmET.text.toString() == newPassET.text.toString() && newPassET.text.length > 0) {
            headFT.setEndStyle(
                colorRes = R.color.white,
            )
        } else {
            headFT.setEndStyle(
                colorRes = R.color.black_transparent3
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before initViews because the masked label is built from it.
        phoneNumber = PrefsStore.getString(this, "phone_number")
        setContentView(R.layout.activity_reset_pass_sms)
        initViews()
        setListeners()
    }

    /**
     * 倒计时任务，用于管理发送验证码的倒计时操作
     * @param activity 用于获取Activity实例，以便在任务中进行UI更新
     */
    class CountdownTask(private val activity: ResetPassSmsActivity) : TimerTask() {

        /**
         * 执行倒计时的方法
         *
         * 这个方法会在定时器线程中定期被调用，每次调用都会更新倒计时文本，并在倒计时结束时重置相关状态
         */
        override fun run() {
            // 减少倒计时秒数
            val remaining = --activity.countdown
            // Cancelling here stops further ticks at once, while countdown stays 0 until the
            // main-thread block sets it back to 60; taps in between are ignored.
            if (remaining == 0) cancel()
            // 使用Coroutine在主线程中执行UI更新操作
            GlobalScope.launch(Dispatchers.Main) {
                // 更新倒计时显示
                activity.getCodeTV.text = "(${remaining}) 重新获取"
                // 当倒计时结束时，重置状态并取消任务
                if (remaining == 0) {
                    // 重置UI到初始状态
                    activity.getCodeTV.text = "重新获取"
                    // 安全地取消定时任务
                    activity.sliderTask?.cancel()
                    activity.sliderTimer?.cancel()
                    // Restoring 60 reopens the get-code click gate for a fresh send.
                    activity.countdown = 60
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The countdown stops with the screen, so its ticks never touch views that are gone.
        sliderTask?.cancel()
        sliderTimer?.cancel()
    }
}
