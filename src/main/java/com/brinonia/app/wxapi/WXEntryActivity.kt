/*
 * Receives WeChat's result after a login or share request started elsewhere in the app. The
 * activity passes its launch intent to the WeChat API from ShareHelper, which calls back into
 * onReq or onResp. A successful login exchanges the returned code over HTTP for a token, which is
 * parsed with Gson and handed to AuthManager. A share result may broadcast the stored target.
 * Every onResp path ends in finish().
 */
package com.brinonia.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brinonia.app.R
import com.brinonia.app.models.WxLoginToken
import com.brinonia.app.util.AuthManager
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ShareHelper
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wxentry)
        // If getWxApi() returns null, nothing is handled and the activity stays open on the
        // wxentry layout, because finish() is only reached through onResp.
        ShareHelper.getWxApi()?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    /**
     * Compared with resp.type to tell a SendAuth login response apart from any other type, which
     * is treated as a share result.
     */
    private val sendAuthType = 1
    private val gson = Gson()
    override fun onResp(resp: BaseResp?) {
        when {
            resp?.type == sendAuthType -> {
                when (resp?.errCode) {
                    0 -> {
                        val authResp = resp as SendAuth.Resp
                        val code = authResp.code

                        // Exchange the authorization code for an access token
                        Fuel.get(CommonUtils.signInUrl("https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=$code&grant_type=authorization_code")).responseString { _, _, result ->
                            when (result) {
                                is Result.Success -> {
                                    val tokenJson = result.get()
                                    CommonUtils.logInfo(tokenJson)
                                    // A null parse result or any thrown error yields an empty
                                    // WxLoginToken, so AuthManager is called after every
                                    // successful HTTP response.
                                    val loginToken = try {
                                        gson.fromJson(tokenJson, WxLoginToken::class.java) ?: WxLoginToken()
                                    } catch (t: Throwable) {
                                        WxLoginToken()
                                    }
                                    AuthManager.loginWithWx(this@WXEntryActivity, loginToken)
                                }
                                is Result.Failure -> {
                                    DialogUtils.showToast(this@WXEntryActivity, "登录失败")
                                }
                            }
                        }
                    }
                    -2 -> DialogUtils.showToast(this, "取消登录")
                    -4 -> DialogUtils.showToast(this, "登录失败")
                    else -> DialogUtils.showToast(this, "登录失败")
                }
                // Runs right after the request is started, not after its callback, which still
                // uses this activity as its context.
                finish()
            }

            else -> {
                when (resp?.errCode) {
                    0 -> {
                        // A successful share with an empty currentValue shows no toast and sends
                        // no broadcast. Clearing the value afterwards makes a repeated success
                        // response do nothing.
                        if (CommonUtils.currentValue.isNotEmpty()) {
                            val intent= Intent("wechat_shared")
                            intent.putExtra("target",CommonUtils.currentValue)
                            sendBroadcast(intent)
                            CommonUtils.currentValue = ""
                            DialogUtils.showToast(this, "分享完成")
                        }
                    }
                    -4 -> DialogUtils.showToast(this, "分享失败")
                    -2 -> DialogUtils.showToast(this, "取消分享")
                    else -> DialogUtils.showToast(this, "分享失败")
                }
                finish()
            }
        }
    }


}
