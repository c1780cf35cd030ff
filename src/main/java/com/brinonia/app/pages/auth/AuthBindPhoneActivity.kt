/*
 * Lets a user arriving from a third-party sign-in bind a phone number and finish logging in.
 * Tapping the code button validates the number, checks it with a HEAD request on /user, then posts
 * to /sms_sender and starts a 60-second countdown driven by a java.util.Timer. The submit button
 * looks enabled only once an 11-digit phone, a sent code and a 6-digit code are all present, and
 * submitBind reads that look back from the view. A successful bind stores the tokens, fetches the
 * author profile and restarts the task at MainActivity. The countdown, timerTask, hasGetCode and
 * loader fields are shared between the click handlers, the timer ticks and the network callbacks.
 */
package com.brinonia.app.pages.auth

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.AuthRes
import com.brinonia.app.models.SmsSymbol
import com.brinonia.app.pages.main.MainActivity
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CacheManager
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore
import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AuthBindPhoneActivity : BaseAuthActivity() {
    private lateinit var backTV: TextView
    private lateinit var phoneET: EditText
    private lateinit var clearIV: ImageView
    private lateinit var codeTV: TextView
    private lateinit var codeET: EditText
    private lateinit var submitTV: TextView
    private var gson: Gson = Gson()
    /**
     * Becomes true only after a successful SMS send and stays true for the rest of the screen's
     * life.
     */
    private var hasGetCode = false
    /**
     * Assigned in the code-button handler before the HEAD request, so sendSmsCode, which dismisses
     * it, may only run after that assignment.
     */
    private lateinit var loader: Dialog
    /**
     * 60 means idle: the code button acts only at 60, ticks count it down, and it returns to 60
     * when the countdown reaches 0.
     */
    private var countdown = 60
    /**
     * Holds the task currently allowed to update the label, and ticks compare themselves against
     * it to drop stale updates.
     */
    internal var timerTask: TimerTask? = null
    private var countdownTimer: Timer? = null

    /**
     * 发送短信验证码
     */
    private fun sendSmsCode() {
        //  清除登录状态
        if (PrefsStore.getString(this, "token").isNotEmpty()) {
            PrefsStore.clearTokens(this)
        }
        val phone = phoneET.text.toString()
        val symbol = SmsSymbol.REGISTRATION.type

        ApiClient.postJson(this, "/sms_sender",
            mapOf("phone" to phone, "sms_symbol" to symbol),
            {
                // hasGetCode is set before updateSubmitState so the button can turn enabled right
                // away if a 6-digit code is already typed.
                hasGetCode = true
                DialogUtils.showToast(this, "验证码已发送")
                startCountdown()
                updateSubmitState()
                loader.dismiss()
            },
            {
                loader.dismiss()
                // Failures use the pair (code, message): a non-empty message is shown first, then
                // handleErrorCode gets the code, and only if it declines is a generic toast with
                // the code shown.
                if (it.second.isNotEmpty()) {
                    DialogUtils.showToast(this, it.second)
                } else if (!DialogUtils.handleErrorCode(this, it.first)) {
                    DialogUtils.showToast(this, "验证码发送失败：${it.first}")
                }
            })
    }

    private fun bindViews() {
        backTV = findViewById(R.id.auth_bind_back)
        phoneET = findViewById(R.id.auth_bind_phone_number)
        clearIV = findViewById(R.id.auth_bind_clear_phone_number)
        codeTV = findViewById(R.id.auth_bind_get_code)
        codeET = findViewById(R.id.auth_bind_phone_code)
        submitTV = findViewById(R.id.auth_bind_submit)
    }

    private fun setListeners() {
        backTV.setOnClickListener {
            finish()
        }
        clearIV.setOnClickListener {
            phoneET.setText("")
        }
        phoneET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateSubmitState()
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                //    键盘输入或删除
                clearIV.visibility = if (text.toString().isEmpty()) View.GONE else View.VISIBLE
            }

        })
        codeET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateSubmitState()
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                //    键盘输入或删除
                clearIV.visibility = if (phoneET.text.toString().isEmpty()) View.GONE else View.VISIBLE
            }

        })
        codeTV.setOnClickListener {
            // Blocks a resend while a countdown is running.
            if (countdown == 60) {
                //                根据电话号码规则过滤
                if (phoneET.text.toString().length != 11) {
                    DialogUtils.showToast(this, "手机号不正确")
                    return@setOnClickListener
                }
                // Requires a leading 1, a second digit from the listed set and nine more digits,
                // so "13812345678" passes but "12812345678" fails on its second digit.
                if (!"^[1][0,3,4,5,6,7,8,9][0-9]{9}\$".toRegex().matches(phoneET.text.toString())) {
                    DialogUtils.showToast(this, "手机号不正确")
                    return@setOnClickListener
                }
                loader = DialogUtils.showLoadingDialog(this, "验证码发送中")
                // A successful HEAD response and a 204 both lead to sendSmsCode; any other failure
                // closes the loader.
                ApiClient.headJson("/user", listOf("phone_number" to phoneET.text),
                    {
                        //        数据可用
                        sendSmsCode()
                    },
                    {
                        // 204: the number has no account yet, and the bind creates it.
                        if (it.first == 204) {
                            sendSmsCode()
                            return@headJson
                        }
                        loader.dismiss()
                        if (it.second.isNotEmpty()) {
                            DialogUtils.showToast(this, it.second)
                        } else if (!DialogUtils.handleErrorCode(this, it.first)) {
                            DialogUtils.showToast(this, "验证码发送失败：${it.first}")
                        }
                    })
            }
        }
        submitTV.setOnClickListener {
            submitBind()
        }
    }

    /**
     * 开始倒数
     */
    private fun startCountdown() {
        // Cancelling and replacing the old task makes its pending ticks fail the identity check in
        // CountdownTask.
        if (timerTask != null) {
            timerTask!!.cancel()
        }
        countdown = 60
        countdownTimer?.cancel()
        val timer = Timer()
        countdownTimer = timer
        val countdownTask = CountdownTask()
        // Zero delay makes the first tick show 59 at once, and each later tick comes 1000 ms
        // apart.
        timer.schedule(countdownTask, 0, 1000)
        timerTask = countdownTask
    }

    private inner class CountdownTask : TimerTask() {
        override fun run() {
            // This runs on the Timer thread, so the counter and label updates are posted to the main dispatcher.
            GlobalScope.launch(Dispatchers.Main) {
                // A tick posted before its task was replaced or cleared changes nothing.
                if (timerTask !== this@CountdownTask) return@launch
                countdown -= 1
                codeTV.text = "(" + countdown + ") 重新获取"
                // Trace: starting at 60, the sixtieth tick brings countdown to 0 about 59 seconds
                // in, restores the plain label and resets countdown to 60 so the button works
                // again.
                if (countdown == 0) {
                    codeTV.text = "重新获取"
                    if (timerTask != null) {
                        timerTask!!.cancel()
                    }
                    timerTask = null
                    countdown = 60
                }
            }
        }
    }

    private fun submitBind() {
        // Only submit while the button shows the enabled background
        if (submitTV.background.constantState !=
            ContextCompat.getDrawable(
                this,
                2131165416
            )!!.constantState
        ) {
            return
        }
        //        登录类型
        val loginType = intent.getIntExtra("type", 0)
        val params: MutableMap<String, String> = mutableMapOf(
            "area_code" to "86",
            "invitation_code" to ""
        )

        params["source"] = "Android"
        params["device"] = PrefsStore.getString(this, "device")
        params["phone_number"] = phoneET.text.toString()
        params["sms_code"] = codeET.text.toString()
        // Type 0 adds wx_openid and wx_unionid, type 1 adds qq_openid, and type 2 adds
        // wb_access_token; any other type adds no id field.
        when (loginType) {
            1 -> {
                //                QQ登录用户信息
                val openId = intent.getStringExtra("openId")
                params["qq_openid"] = openId
            }
            0 -> {
                val openId = intent.getStringExtra("openId")
                params["wx_openid"] = openId
                val unionId = intent.getStringExtra("unionId")
                params["wx_unionid"] = unionId
            }
            2 -> {
                val token = intent.getStringExtra("token")
                params["wb_access_token"] = token
            }
        }
        // avatar and nickname are sent for every login type.
        val avatarUrl = intent.getStringExtra("avatar")
        params["avatar"] = avatarUrl
        val nickName = intent.getStringExtra("nickname")
        params["nickname"] = nickName

        //                请求登录接口
        val url = when (loginType) {
            0 -> "/user/wx"
            1 -> "/user/qq"
            else -> "/user/wb"
        }
        ApiClient.postJson(this, url, params,
            {
                //                数据可用
                val authRes: AuthRes? = gson.fromJson(it, AuthRes::class.java)
                // If the body parses to null, nothing further happens.
                if (authRes != null) {
                    ApiClient.expiredNotified = false
                    // When ensureAuthorized returns false, no tokens are stored and the screen
                    // stays open.
                    if (!CacheManager.ensureAuthorized(this, authRes)) return@postJson
                    // The token is saved with the "Bearer " prefix, and the refresh token is saved
                    // as received.
                    PrefsStore.saveString(this, "token", "Bearer ${authRes.token}")
                    PrefsStore.saveString(this, "refresh_token", authRes.refresh_token)
                    PrefsStore.saveString(this, "phone_number", phoneET.text.toString())
                    // The profile fetch runs only after the tokens are saved.
                    UserRepository.fetchAuthorInfo(this, null, true, {
                        DialogUtils.showToast(this, "登录成功")
                        val mainIntent = Intent(this, MainActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK empties the back stack, so the auth
                        // screens cannot be returned to.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(mainIntent)
                        MobclickAgent.onProfileSignIn(it.user_id.toString())
                        finish()
                    }, {
                        if (it.second.isNotEmpty()) {
                            DialogUtils.showToast(this, it.second)
                        } else if (!DialogUtils.handleErrorCode(this, it.first)) {
                            DialogUtils.showToast(this, "获取失败：${it.first}")
                        }
                    })
                }
            },
            {
                if (it.second.isNotEmpty()) {
                    DialogUtils.showToast(this, it.second)
                } else if (!DialogUtils.handleErrorCode(this, it.first)) {
                    DialogUtils.showToast(this, "登录失败：${it.first}")
                }
            })
    }

    private fun updateSubmitState() {
        // All three conditions must hold: an 11-character phone, a code already sent and a
        // 6-character code.
        if (phoneET.text.length == 11 && hasGetCode && codeET.text.length == 6) {
            submitTV.background = ContextCompat.getDrawable(this, 2131165416)
            submitTV.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        } else {
            submitTV.background =
                ContextCompat.getDrawable(this, R.drawable.change_password_disable_btn)
            submitTV.setTextColor(ContextCompat.getColor(this, R.color.tertiary_text_dark))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //  Set content view.
        setContentView(R.layout.auth_bind_phone_layout)
        //  Bind views.
        bindViews()
        //  Set listeners.
        setListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The countdown stops with the screen, so its ticks never touch views that are gone.
        timerTask?.cancel()
        // The Timer is cancelled along with its task.
        countdownTimer?.cancel()
    }
}
