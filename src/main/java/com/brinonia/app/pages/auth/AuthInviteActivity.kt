/*
 * Activity that binds an invitation code to an account that has just signed in, using the token
 * and refresh token passed in the launching intent. onCreate reads those extras, then initViews
 * and initListeners wire the layout. Typing restyles the submit button, and tapping it posts the
 * code. On success the credentials are saved, the author profile is fetched and MainActivity
 * opens, while a 401 reply sends the user back to AuthActivity.
 */
package com.brinonia.app.pages.auth

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.gson.Gson

import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.Response
import com.brinonia.app.api.UserRepository
import com.brinonia.app.util.CacheStore
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore
import com.umeng.analytics.MobclickAgent

class AuthInviteActivity : BaseAuthActivity() {

    /** UI相关 */
    private lateinit var backIV: ImageView
    private lateinit var inviteCodeET: EditText
    private lateinit var submitTV: TextView
    /**
     * One Gson instance serves both the request body and the parse of the reply.
     */
    private var gson = Gson()
    /** 参数相关 */
    private var token: String = ""
    /**
     * Both credentials stay "" when the intent lacks the extra, and the submit guard below then
     * ignores taps.
     */
    private var refreshToken: String = ""

    private fun initViews(){
        backIV = findViewById(R.id.auth_invite_back)
        inviteCodeET = findViewById(R.id.auth_invite_input)
        submitTV = findViewById(R.id.auth_invite_submit)
    }

    private fun initListeners(){
        backIV.setOnClickListener {
            finish()
        }
        // Only afterTextChanged does work: each edit re-runs updateSubmitState on the full current
        // text.
        inviteCodeET.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                updateSubmitState()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // 提交
        submitTV.setOnClickListener {
            // With either credential missing, no request and no dialog are started.
            if(token == "" || refreshToken == ""){
                return@setOnClickListener
            }
            // Whichever branch or callback below ends the request dismisses this dialog.
            val loadingDialog = DialogUtils.showLoadingDialog(this, "正在激活")
            val requestBuilder = Fuel.post(
                "${CommonUtils.getApiBaseUrl()}/v1/user/inv_bind"
            )
            requestBuilder.header(
                Pair("Content-Type", "application/json"),
                Pair("Authorization", "Bearer $token")
            )
            // The code is sent as typed, so input "AB12CD" gives the body
            // {"invitation_code":"AB12CD"}.
            requestBuilder.body(
                gson.toJson(
                    mapOf(
                        Pair("invitation_code", inviteCodeET.text.toString())
                    )
                )
            )
            requestBuilder.responseString { _, _, response ->
                when (response) {
                    is Result.Success -> {
                        val rawResult = response.get()
                        CommonUtils.logInfo("HttpPost: inv_bind -> $rawResult")
                        // An empty reply makes fromJson yield null and malformed JSON throws, and
                        // both fall back to a default Response whose status then fails the check
                        // below.
                        var result:Response = try {
                            gson.fromJson(rawResult, Response::class.java)?:Response()
                        }catch (e: Throwable){
                            Response()
                        }
                        // Only the exact status string "success" counts; anything else ends in the
                        // "激活失败" toast.
                        if(result.status == "success"){
                            // 保存token和refreshToken到本地
                            PrefsStore.saveString(this, "token",
                                "Bearer $token")
                            // Token "abc" is stored as "Bearer abc", but the refresh token is
                            // stored bare. The profile fetch runs only after both saves; its first
                            // lambda gets the user info, and its second gets a pair of error code
                            // and message.
                            PrefsStore.saveString(this, "refresh_token",
                                refreshToken
                            )
                            // 继续加载用户信息
                            UserRepository.fetchAuthorInfo(this, null, true, {
                                DialogUtils.showToast(this, "激活成功")
                                // MainActivity is started with FLAG_ACTIVITY_NEW_TASK plus a raw
                                // flag value, and this screen finishes after the sign-in is
                                // recorded.
                                val intent = Intent(this, com.brinonia.app.pages.main.MainActivity::class.java)
                                intent.addFlags(0x00008000)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                                // 用户登录信息统计
                                MobclickAgent.onProfileSignIn(it.user_id.toString())
                                loadingDialog.dismiss()
                                finish()
                            }, {
                                loadingDialog.dismiss()
                                // A server message takes priority over the numeric code.
                                if(it.second.isNotEmpty()){
                                    DialogUtils.showToast(this, it.second)
                                    return@fetchAuthorInfo
                                }
                                // Only when handleErrorCode returns false does the code appear in
                                // a generic toast, e.g. "获取失败：500".
                                if(!DialogUtils.handleErrorCode(this, it.first)){
                                    DialogUtils.showToast(this, "获取失败：${it.first}")
                                    return@fetchAuthorInfo
                                }
                            })
                        }else{
                            loadingDialog.dismiss()
                            DialogUtils.showToast(this, "激活失败")
                        }
                    }
                    is Result.Failure -> {
                        val error = response.getException()
                        loadingDialog.dismiss()
                        CommonUtils.logInfo("HttpPostError: inv_bind -> $error")
                        // A 401 reopens AuthActivity, shows an expiry toast and clears CacheStore,
                        // in that order; the saved preferences are not touched here.
                        if(error.response.statusCode == 401){
                            val intent = Intent(this, com.brinonia.app.pages.auth.AuthActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(0x00008000)
                            startActivity(intent)
                            DialogUtils.showToast(this, "登录已过期，请重新登录")
                            CacheStore.getInstance(this).clearAll()
                        }else{
                            // Any other status is shown raw, e.g. "发生错误：500".
                            DialogUtils.showToast(this, "发生错误：${error.response.statusCode}")
                        }
                    }
                }
            }
        }
    }

    private fun updateSubmitState(){
        // Exactly six characters gets the filled white style, while 5 or 7 characters get the gray
        // stroke style. Only the appearance changes.
        if(inviteCodeET.text.toString().length != 6){
            submitTV.background = ContextCompat.getDrawable(this, R.drawable.question_stroke_bg)
            submitTV.setTextColor(ContextCompat.getColor(this, R.color.gray_ac))
        }else{
            submitTV.background = ContextCompat.getDrawable(this, R.drawable.question_fill_bg)
            submitTV.setTextColor(ContextCompat.getColor(this, R.color.white))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flags are added before super.onCreate and setContentView.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        super.onCreate(savedInstanceState)
        // 获取传递的登录凭证
        token = intent.getStringExtra("token")?:""
        refreshToken = intent.getStringExtra("refresh_token")?:""
        setContentView(R.layout.activity_auth_invite)
        initViews()
        initListeners()
    }
}
