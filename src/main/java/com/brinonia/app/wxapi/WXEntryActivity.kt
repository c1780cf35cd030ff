package com.brinonia.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import c.a.a.a.a_2
import c.b.a.e_2
import com.brinonia.app.R
import com.brinonia.app.models.WxLoginToken
import com.brinonia.app.util.AuthManager
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ShareHelper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wxentry)
        ShareHelper.wxApi?.a(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    private val sendAuthType = 1
    private val gson = e_2()
    override fun onResp(resp: BaseResp?) {
        when {
            resp?.a() == sendAuthType -> {
                when (resp?.a) {
                    0 -> {
                        val authResp = resp as SendAuth.Resp
                        val code = authResp.b

                        // Exchange the authorization code for an access token
                        a_2.b("https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=$code&grant_type=authorization_code").a { _, _, result ->
                            when (result) {
                                is c.a.a.b.a_2.c_2 -> {
                                    val tokenJson = result.a()
                                    CommonUtils.logInfo(tokenJson)
                                    val loginToken = try {
                                        gson.a(tokenJson, WxLoginToken::class.java) ?: WxLoginToken()
                                    } catch (t: Throwable) {
                                        WxLoginToken()
                                    }
                                    AuthManager.loginWithWx(this@WXEntryActivity, loginToken)
                                }
                                is c.a.a.b.a_2.b_2 -> {
                                    DialogUtils.showToast(this@WXEntryActivity, "登录失败")
                                }
                            }
                        }
                    }
                    -2 -> DialogUtils.showToast(this, "取消登录")
                    -4 -> DialogUtils.showToast(this, "登录失败")
                    else -> DialogUtils.showToast(this, "登录失败")
                }
                finish()
            }

            else -> {
                when (resp?.a) {
                    0 -> {
                        if (CommonUtils.getCurrentValue().isNotEmpty()) {
                            val intent= Intent("wechat_shared")
                            intent.putExtra("target",CommonUtils.getCurrentValue())
                            sendBroadcast(intent)
                            CommonUtils.setCurrentValue("")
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
