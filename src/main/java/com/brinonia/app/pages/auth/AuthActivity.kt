/*
 * Drives the sign-in screen, which offers SMS-code login or registration, phone-and-password
 * login, and third-party login buttons. Text watchers and the agreement checkbox call
 * updateLoginButton, which paints the login button enabled or disabled. loginWithPassword and
 * register later compare that background to decide whether to act at all. Requesting a code first
 * asks the server whether the phone number exists, then sends a login or a registration SMS and
 * starts a one-second countdown. A successful token response is checked by CacheManager and saved
 * in PrefsStore before MainActivity is opened on a fresh task.
 */
package com.brinonia.app.pages.auth

import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.AuthRes
import com.brinonia.app.models.AuthorInfo
import com.brinonia.app.models.SmsSymbol
import com.brinonia.app.pages.common.BrowserActivity
import com.brinonia.app.pages.main.MainActivity
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.AuthManager
import com.brinonia.app.util.CacheManager
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore
import com.google.gson.Gson
import com.sina.weibo.sdk.auth.sso.SsoHandler
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.umeng.analytics.MobclickAgent
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AuthActivity : BaseAuthActivity() {
    private lateinit var closeIV: ImageView
    private lateinit var changeLoginTypeTV: TextView
    private lateinit var titleTV: TextView
    /**
     * Set once a code request has passed phone validation; in SMS mode the login button stays
     * disabled until this is true.
     */
    private var hasGetCode: Boolean = false

    private lateinit var phoneBoxCV: ConstraintLayout
    private lateinit var phoneET: EditText
    private lateinit var clearPhoneIV: ImageView
    private lateinit var getCodeTV: TextView
    /**
     * The running countdown task and its Timer, kept so a new countdown or onDestroy can cancel
     * them.
     */
    private var sliderTask: TimerTask? = null
    private var countdownTimer: Timer? = null
    private lateinit var codeET: EditText
    private lateinit var clearCodeIV: ImageView

    private lateinit var accountBoxCV: ConstraintLayout
    private lateinit var accountPhoneET: EditText
    private lateinit var accountClearPhoneIV: ImageView
    private lateinit var accountPassET: EditText
    private lateinit var showPassIV: ImageView

    private lateinit var introTV: TextView
    private lateinit var loginTV: TextView
    private lateinit var checkBoxIV: ImageView
    private lateinit var protocolTV: TextView
    private lateinit var loginWechatIV: ImageView
    private lateinit var loginWeiboIV: ImageView
    private lateinit var loginQQIV: ImageView

    /**
     * Password field input type, toggled between 129 and 144 by the show-password icon; starts at
     * 129, which the icon logic pairs with the hidden-password image.
     */
    private var inputType = 129
    /**
     * Equals 60 only while no countdown is running; the get-code handler treats any other value as
     * a countdown in progress.
     */
    public var countdownSeconds = 60
    private var loginType = 0   // 0验证码登录 1账号密码登录
    private var protocolAgreed = true
    /**
     * True when the /user lookup succeeded, so the button logs in; false after a 204 lookup, so
     * SMS mode registers instead.
     */
    private var codeVerified = false
    private val jsonParser = Gson()
    /**
     * Base request body; loginWithPassword replaces it each time, while register edits whatever it
     * already holds.
     */
    private var authParams = mutableMapOf("area_code" to "86", "invitation_code" to "")
    private var loadingDialog: Dialog? = null
    /**
     * Kept so onActivityResult can pass third-party auth results back to the SDK that started
     * them.
     */
    private var ssoHandler: SsoHandler? = null
    private var tencentListener: IUiListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags go on before super.onCreate and setContentView, so the layout can draw
        // behind a translucent status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        setStatusFontDark()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_auth)
        initViews()
        bindListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the dialog and stops the timer, so no countdown tick or dialog outlives the
        // activity.
        loadingDialog?.dismiss()
        sliderTask?.cancel()
        countdownTimer?.cancel()
    }

    private fun initViews() {
        // 顶部栏
        closeIV = findViewById(R.id.auth_close)
        changeLoginTypeTV = findViewById(R.id.auth_change_login_type)
        titleTV = findViewById(R.id.auth_title)

        // 短信登录框
        phoneBoxCV = findViewById(R.id.auth_phone_login_box)
        phoneET = findViewById(R.id.auth_phone_number)
        clearPhoneIV = findViewById(R.id.auth_clear_phone_number)
        getCodeTV = findViewById(R.id.auth_get_code)
        codeET = findViewById(R.id.auth_phone_code)
        clearCodeIV = findViewById(R.id.auth_clear_phone_code)

        // 账号登录框
        accountBoxCV = findViewById(R.id.auth_account_login_box)
        accountPhoneET = findViewById(R.id.auth_account_phone_number)
        accountClearPhoneIV = findViewById(R.id.auth_account_clear_phone_number)
        accountPassET = findViewById(R.id.auth_account_phone_pass)
        showPassIV = findViewById(R.id.auth_account_show_pass)

        // 底部按钮
        introTV = findViewById(R.id.auth_title_intro)
        loginTV = findViewById(R.id.auth_login)
        checkBoxIV = findViewById(R.id.auth_check)
        protocolTV = findViewById(R.id.auth_protocol)
        // The sentence gets clickable policy links; LinkMovementMethod is what delivers their
        // taps, and a transparent highlight hides the tap flash.
        protocolTV.text = buildProtocolText()
        protocolTV.highlightColor = Color.TRANSPARENT
        protocolTV.movementMethod = LinkMovementMethod.getInstance()
        loginWechatIV = findViewById(R.id.auth_login_wechat)
        loginWeiboIV = findViewById(R.id.auth_login_weibo)
        loginQQIV = findViewById(R.id.auth_login_qq)
    }

    private fun bindListeners() {
        // 关闭按钮
        closeIV.setOnClickListener {
            // When this is the only activity in the task, closing opens MainActivity instead of
            // finishing, so the user does not leave the app.
            if (isTaskRoot) {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            } else {
                finish()
            }
        }

        // 切换登录方式
        changeLoginTypeTV.setOnClickListener {
            // Flips between 0 and 1, shows the matching input box and titles, then refreshes the
            // button because each mode has its own enable rules.
            loginType = (loginType + 1) % 2
            accountBoxCV.visibility = if (loginType == 1) View.VISIBLE else View.GONE
            phoneBoxCV.visibility = if (loginType == 0) View.VISIBLE else View.GONE
            changeLoginTypeTV.text = if (loginType == 0) "账号密码登录" else "验证码登录"
            titleTV.text = if (loginType == 0) "验证码登录" else "账号密码登录"
            introTV.text = if (loginType == 0) "未注册过的手机号将自动创建账号" else ""

            updateLoginButton()
        }

        // 手机号输入框改变时刷新登录按钮
        phoneET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateLoginButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The clear icon shows only while the field has text; the account fields below follow
            // the same pattern.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isEmpty()) {
                    clearPhoneIV.visibility = View.GONE
                } else {
                    clearPhoneIV.visibility = View.VISIBLE
                }
            }
        })
        codeET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateLoginButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isEmpty()) {
                    clearCodeIV.visibility = View.GONE
                } else {
                    clearCodeIV.visibility = View.VISIBLE
                }
            }
        })

        // 发送验证码
        getCodeTV.setOnClickListener {
            // A countdown in progress leaves countdownSeconds below 60, so repeated taps send
            // nothing until it resets.
            if (countdownSeconds != 60) {
                return@setOnClickListener
            }

            if (phoneET.text.toString().length != 11) {
                DialogUtils.showToast(this, "手机号不正确")
                return@setOnClickListener
            }

            // After the length check this requires a leading 1, a second character from the listed
            // class and nine more digits.
            val pattern = "^[1][0,3,4,5,6,7,8,9][0-9]{9}\$"
            if (!Pattern.matches(pattern, phoneET.text.toString())) {
                DialogUtils.showToast(this, "手机号不正确")
                return@setOnClickListener
            }

            // On the existing-user path this dialog stays open until sendLoginSms gets its result;
            // the 204 path dismisses it before the registration SMS is sent.
            loadingDialog = DialogUtils.showLoadingDialog(this, "验证码发送中")

            // 查询用户是否存在
            ApiClient.headJson("/user", listOf(
                "phone_number" to phoneET.text
            ), {
                // A successful HEAD means the account exists, so a login SMS is sent and the login
                // button will call loginWithPassword.
                hasGetCode = true
                codeVerified = true
                sendLoginSms()
            }, {
                loadingDialog?.dismiss()
                // 204 marks an unknown number: a registration SMS is sent and codeVerified is
                // cleared, so the button routes to register(). Any other failure shows the server
                // message, the shared error-code handling, or a generic toast, in that order.
                if (it.first == 204) { // 用户不存在
                    hasGetCode = true
                    sendRegisterSms()
                    codeVerified = false
                    return@headJson
                }
                if (!it.second.isNullOrEmpty()) {
                    DialogUtils.showToast(this, it.second)
                    return@headJson
                }
                if (DialogUtils.handleErrorCode(this, it.first)) {
                    return@headJson
                }
                DialogUtils.showToast(this, "验证码发送失败：${it.first}")
            })
        }

        // 清空手机号
        clearPhoneIV.setOnClickListener {
            phoneET.setText("")
        }

        // 清空验证码
        clearCodeIV.setOnClickListener {
            codeET.setText("")
        }

        // 清空账号手机号
        accountClearPhoneIV.setOnClickListener {
            accountPhoneET.setText("")
        }

        // 显示/隐藏密码
        showPassIV.setOnClickListener {
            // Switches between the two input types and moves the cursor to the end, because
            // changing inputType can reset the selection; the eye icon follows the new state.
            inputType = if (inputType == 144) 129 else 144
            accountPassET.inputType = inputType
            accountPassET.setSelection(accountPassET.text.length)
            showPassIV.setImageBitmap(BitmapFactory.decodeResource(resources, if (inputType == 144) R.mipmap.ic_password_show else R.mipmap.ic_password_hide))
        }

        accountPhoneET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateLoginButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isEmpty()) {
                    accountClearPhoneIV.visibility = View.GONE
                } else {
                    accountClearPhoneIV.visibility = View.VISIBLE
                }
            }
        })
        accountPassET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateLoginButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // 登录|注册
        loginTV.setOnClickListener {
            // SMS mode picks login or registration from the earlier lookup. Password mode first
            // checks that the account exists, and any failure, including a 204 for an unknown
            // number, ends in a toast.
            if (loginType == 0) {
                if (codeVerified) {
                    loginWithPassword()
                } else {
                    register()
                }
            } else {
                ApiClient.headJson("/user", listOf(
                    "phone_number" to accountPhoneET.text
                ), {
                    codeVerified = true
                    loginWithPassword()
                }, {
                    if (!it.second.isNullOrEmpty()) {
                        DialogUtils.showToast(this, it.second)
                        return@headJson
                    }
                    if (DialogUtils.handleErrorCode(this, it.first)) {
                        return@headJson
                    }
                    DialogUtils.showToast(this, "验证失败：${it.first}")
                })
            }
        }

        // Toggles agreement and the checkbox image; the button is refreshed because agreement is
        // one of its enable conditions.
        checkBoxIV.setOnClickListener {
            if (protocolAgreed) {
                protocolAgreed = false
                checkBoxIV.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.ic_checkbox_unselected))
                updateLoginButton()
            } else {
                protocolAgreed = true
                checkBoxIV.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.ic_checkbox_selected))
                updateLoginButton()
            }
        }
        loginWechatIV.setOnClickListener {
            AuthManager.loginWithWeChat(this)
        }

        loginWeiboIV.setOnClickListener {
            DialogUtils.showToast(this, "敬请期待")
        }

        loginQQIV.setOnClickListener {
            // The returned listener is stored so onActivityResult can hand the QQ SDK its result.
            tencentListener = AuthManager.loginWithQqSdk(this)
        }
    }

    /**
     * Finds each policy name in the sentence and covers it with a ClickableSpan that opens
     * BrowserActivity at the H5 base URL plus /privacy or /service.
     */
    private fun buildProtocolText(): SpannableString {
        val str = "注册/登录即代表同意《示例隐私政策》及《示例用户服务协议》"
        val span = SpannableString(str)
        val privacyName = "示例隐私政策"
        val serviceName = "示例用户服务协议"
        val privatePattern = Pattern.compile(privacyName)
        val servicePattern = Pattern.compile(serviceName)
        val privateMatcher = privatePattern.matcher(span)
        val serviceMatcher = servicePattern.matcher(span)
        if (privateMatcher.find()) {
            val s = privateMatcher.start()
            val e = privateMatcher.end()
            span.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(this@AuthActivity, BrowserActivity::class.java)
                    intent.putExtra("url", CommonUtils.getH5Url() + "/privacy")
                    startActivity(intent)
                }

                // Sets only the underline and does not call super, so the span keeps the normal
                // text colour instead of the link colour.
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = true
                }
            }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (serviceMatcher.find()) {
            val s = serviceMatcher.start()
            val e = serviceMatcher.end()
            span.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(this@AuthActivity, BrowserActivity::class.java)
                    intent.putExtra("url", CommonUtils.getH5Url() + "/service")
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = true
                }
            }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return span
    }

    /**
     * Cancels any previous task and timer before starting a new one, so two tasks never decrement
     * the same counter.
     */
    private fun startCountdown() {
        if (null != sliderTask) {
            sliderTask?.cancel()
        }
        countdownSeconds = 60
        countdownTimer?.cancel()
        val sliderTimer = Timer()
        countdownTimer = sliderTimer
        val task = CountdownTask()
        // With no initial delay the first tick runs at once: 60 becomes 59 and the label reads
        // "(59) 重新获取". The 60th tick reaches 0.
        sliderTimer.schedule(task, 0, 1000)
        sliderTask = task
    }

    /**
     * Runs on the Timer thread and decrements there; only the label updates are posted to the main
     * thread.
     */
    inner class CountdownTask : TimerTask() {
        override fun run() {
            // At 0 the task cancels itself, so no further ticks take the counter below zero.
            val remaining = --countdownSeconds
            if (remaining == 0) cancel()

            // On the final tick the label shows "(0)" briefly and is then replaced by the retry
            // text. countdownSeconds goes back to 60, which lets the get-code button work again.
            GlobalScope.launch(Dispatchers.Main) {
                getCodeTV.text = "($remaining) 重新获取"
                if (remaining == 0) {
                    getCodeTV.text = "重新获取"
                    sliderTask?.cancel()
                    countdownSeconds = 60
                }
            }
        }
    }

    private fun loginWithPassword() {
        // updateLoginButton uses the primary_light background only when the inputs are complete,
        // so a different drawable state means the button is disabled and the tap is ignored.
        val bc = loginTV.background.constantState
        val bt = ContextCompat.getDrawable(this, R.drawable.bg_radius22_primary_light)!!.constantState
        if (bc != bt) {
            return
        }
        if (!protocolAgreed) {
            DialogUtils.showToast(this, "请勾选协议")
            return
        }

        // Rebuilt from scratch so fields from a previous attempt, such as a password or sms_code,
        // are not sent along.
        authParams = mutableMapOf("area_code" to "86", "invitation_code" to "")
        authParams["source"] = "Android"
        authParams["device"] = PrefsStore.getString(this, "device")
        if (loginType == 0) {
            authParams["phone_number"] = phoneET.text.toString()
            authParams["sms_code"] = codeET.text.toString()
        } else {
            authParams["phone_number"] = accountPhoneET.text.toString()
            authParams["password"] = accountPassET.text.toString()
        }
        loadingDialog = DialogUtils.showLoadingDialog(this, "登录中")

        // Posts the credentials to /token. A body that parses to null, or a failed
        // CacheManager.ensureAuthorized check, closes the dialog and stores nothing.
        ApiClient.postJson(this@AuthActivity, "/token", authParams, {
            val authRes = jsonParser.fromJson<AuthRes>(it, AuthRes::class.java)
            if (null == authRes) {
                loadingDialog?.dismiss()
                return@postJson
            }
            // Reset after a fresh login, so a later expiry can be reported again by ApiClient.
            ApiClient.expiredNotified = false

            if (!CacheManager.ensureAuthorized(this, authRes)) {
                loadingDialog?.dismiss()
                return@postJson
            }

            // The token is stored with its "Bearer " prefix already attached, next to the refresh
            // token.
            PrefsStore.saveString(this, "token", "Bearer " + authRes.token)
            PrefsStore.saveString(this, "refresh_token", authRes.refresh_token)
            // Saves the SMS-box number when it has text, otherwise the account-box number.
            PrefsStore.saveString(this, "phone_number", if (phoneET.text.toString().isNotEmpty()) phoneET.text.toString() else accountPhoneET.text.toString())
            // The profile is fetched before navigation; only on success is MainActivity opened on
            // a cleared task, the analytics sign-in recorded with user_id, and this screen
            // finished.
            UserRepository.fetchAuthorInfo(this, null, true, { authorInfo: AuthorInfo ->
                DialogUtils.showToast(this, "登录成功")
                val intent = Intent(this, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                MobclickAgent.onProfileSignIn(authorInfo.user_id.toString())
                finish()
            }, {
                loadingDialog?.dismiss()
                if (!it.second.isNullOrEmpty()) {
                    DialogUtils.showToast(this, it.second)
                    return@fetchAuthorInfo
                }
                if (DialogUtils.handleErrorCode(this, it.first)) {
                    return@fetchAuthorInfo
                }
                DialogUtils.showToast(this, "获取失败：${it.first}")
            })
        }, {
            loadingDialog?.dismiss()
            if (!it.second.isNullOrEmpty()) {
                DialogUtils.showToast(this, it.second)
                return@postJson
            }
            if (DialogUtils.handleErrorCode(this, it.first)) {
                return@postJson
            }
            DialogUtils.showToast(this, "登录失败：${it.first}")
        })
    }

    private fun sendLoginSms() {
        // Any stored token is cleared before a login SMS is requested.
        if (PrefsStore.getString(this, "token").isNotEmpty()) {
            PrefsStore.clearTokens(this)
        }
        val phone = phoneET.text.toString()
        val params = mapOf("phone" to phone, "sms_symbol" to SmsSymbol.LOGIN.type)
        ApiClient.postJson(this@AuthActivity, "/sms_sender", params, {
            DialogUtils.showToast(this, "验证码已发送")
            startCountdown()
            updateLoginButton()
            loadingDialog?.dismiss()
        }, {
            loadingDialog?.dismiss()
            if (!it.second.isNullOrEmpty()) {
                DialogUtils.showToast(this, it.second)
                return@postJson
            }
            if (DialogUtils.handleErrorCode(this, it.first)) {
                return@postJson
            }
            DialogUtils.showToast(this, "验证码发送失败：${it.first}")
        })
    }

    /**
     * Uses the same enabled-background and agreement checks as loginWithPassword, but shows no
     * loading dialog while the request runs.
     */
    private fun register() {
        val bc = loginTV.background.constantState
        val bt = ContextCompat.getDrawable(this, R.drawable.bg_radius22_primary_light)!!.constantState
        if (bc != bt) {
            return
        }
        if (!protocolAgreed) {
            DialogUtils.showToast(this, "请勾选协议")
            return
        }
        // The shared map is edited in place, so password is removed explicitly in case an earlier
        // account-mode attempt added it.
        authParams.remove("password")
        authParams["sms_code"] = codeET.text.toString()
        val temp = if (loginType == 0) phoneET else accountPhoneET
        authParams["phone_number"] = temp.text.toString()
        authParams["source"] = "Android"
        authParams["device"] = PrefsStore.getString(this, "device")
        ApiClient.postJson(this@AuthActivity, "/user", authParams, {
            val authRes = jsonParser.fromJson<AuthRes>(it, AuthRes::class.java)
            if (null == authRes) {
                return@postJson
            }
            DialogUtils.showToast(this, "注册成功")

            if (!CacheManager.ensureAuthorized(this, authRes)) {
                return@postJson
            }

            PrefsStore.saveString(this, "token", "Bearer " + authRes.token)
            PrefsStore.saveString(this, "refresh_token", authRes.refresh_token)
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK makes MainActivity the only activity in a fresh
            // task, which removes this screen from the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }, {
            if (!DialogUtils.handleErrorCode(this, it.first)) {
                DialogUtils.showToast(this, it.second)
            }
        })
    }

    /**
     * Requests a code with the REGISTRATION symbol for the SMS-box number; success starts the same
     * countdown used for login codes.
     */
    private fun sendRegisterSms() {
        val phone = phoneET.text.toString()
        val params = mapOf("phone" to phone, "sms_symbol" to SmsSymbol.REGISTRATION.type)
        ApiClient.postJson(this@AuthActivity, "/sms_sender", params, {
            loadingDialog?.dismiss()
            DialogUtils.showToast(this, "验证码已发送")
            updateLoginButton()
            startCountdown()
        }, {
            loadingDialog?.dismiss()
            if (!it.second.isNullOrEmpty()) {
                DialogUtils.showToast(this, it.second)
                return@postJson
            }
            if (DialogUtils.handleErrorCode(this, it.first)) {
                return@postJson
            }
            DialogUtils.showToast(this, "验证码发送失败：${it.first}")
        })
    }

    /**
     * The enabled state is shown only through the background and text colour. In SMS mode it needs
     * an 11-character phone, a 6-character code, a code request and agreement; password mode needs
     * an 11-character phone, a non-empty password and agreement.
     */
    private fun updateLoginButton() {
        if (loginType == 0) {
            if (phoneET.text.length == 11 && codeET.text.length == 6 && hasGetCode && protocolAgreed) {
                loginTV.background = ContextCompat.getDrawable(this, R.drawable.bg_radius22_primary_light)
                loginTV.setTextColor(ContextCompat.getColor(this, R.color.text_white))
            } else {
                loginTV.background = ContextCompat.getDrawable(this, R.drawable.bg_radius22_disabled)
                loginTV.setTextColor(ContextCompat.getColor(this, R.color.text_disabled))
            }
        } else {
            if (accountPhoneET.text.length == 11 && accountPassET.text.isNotEmpty() && protocolAgreed) {
                loginTV.background = ContextCompat.getDrawable(this, R.drawable.bg_radius22_primary_light)
                loginTV.setTextColor(ContextCompat.getColor(this, R.color.text_white))
            } else {
                loginTV.background = ContextCompat.getDrawable(this, R.drawable.bg_radius22_disabled)
                loginTV.setTextColor(ContextCompat.getColor(this, R.color.text_disabled))
            }
        }
    }

    /**
     * Passes the result to whichever of the Weibo SSO handler and the Tencent listener is set, so
     * their login callbacks can complete.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ssoHandler?.let {
            it.authorizeCallBack(requestCode, resultCode, data)
        }
        tencentListener?.let {
            Tencent.onActivityResultData(requestCode, resultCode, data, it)
        }
    }
}
