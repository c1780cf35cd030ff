/*
 * Signs users in with WeChat, QQ or Weibo identities and links or unlinks those identities on the
 * app's account. A WeChat token or QQ SDK result first goes through a HEAD lookup by openid. A hit
 * exchanges the id for an app session, which saveSession stores before opening the main screen. A
 * 204 instead links the identity to the signed-in user, or opens phone binding with the provider's
 * nickname and avatar. Bind and unbind results reach only the one listener of each kind registered
 * at that moment, so callers register before calling; every error callback shows the server
 * message, else the shared error-code handler, else a toast with the status code.
 */
package com.brinonia.app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.brinonia.app.api.UserRepository
import com.brinonia.app.models.AuthRes
import com.brinonia.app.models.QQInfo
import com.brinonia.app.models.QQLoginToken
import com.brinonia.app.models.ThirdAccount
import com.brinonia.app.models.WbInfo
import com.brinonia.app.models.WxInfo
import com.brinonia.app.models.WxLoginToken
import com.brinonia.app.pages.auth.AuthBindPhoneActivity
import com.brinonia.app.pages.main.MainActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.umeng.analytics.MobclickAgent
import java.net.HttpURLConnection

/**
 * 授权管理类
 */
object AuthManager {
    //解析gson
    private val gson = Gson()
    //绑定监听
    private var bindListener: ((Boolean) -> Unit)? = null
    //解绑监听
    private var unbindListener: ((Boolean) -> Unit)? = null

    //处理token
    fun loginWithWx(context: Context, wxToken: WxLoginToken) {
        // HEAD /user/wx with the openid as a parameter; success means an app user already owns
        // this WeChat id, so binding is skipped and a session is requested. The failure callback
        // gets a pair of status code (first) and message (second).
        ApiClient.headJson("/user/wx", listOf(Pair("wx_openid", wxToken.openid)) , {
            //存在记录，则重新换取token
            exchangeWxToken(context, wxToken)
        }, {
            CommonUtils.logInfo(it.toString())
            // Only 204 counts as "no such user"; every other code is an error and goes through the
            // message, handler, code-toast fallback chain.
            when (it.first) {
                //查不到
                HttpURLConnection.HTTP_NO_CONTENT -> {
                    // The stored token is the app session, so a non-empty value makes this an
                    // account link (type 0) rather than a new sign-up.
                    val token = PrefsStore.getString(context, "token")
                    //已经登录，调用绑定账号
                    if (token.isNotEmpty()) {
                        this.bindAccount(context, 0, wxToken)
                    } else {
                        //未登录，绑定手机号
                        openBindPhoneUI(context, wxToken)
                    }
                }
                else -> {
                    if (it.second.isNotEmpty()) {
                        DialogUtils.showToast(context, it.second)
                    } else if (!DialogUtils.handleErrorCode(context, it.first)) {
                        DialogUtils.showToast(context, "登录失败：${it.first}")
                    }
                }
            }
        })
    }

    //绑定监听
    fun setBindListener(listener: (Boolean) -> Unit) {
        // Only one bind listener is held; a new registration replaces the old one.
        bindListener = listener
    }

    //绑定成功通知
    private object BindSuccessNotifier : (String) -> Unit {
        /**
         * Success callback for POST /user/bind; the response body is ignored and true goes to
         * whichever bind listener is set when the reply arrives, or nowhere if none is.
         */
        override fun invoke(data: String) {
            bindListener?.invoke(true)
        }
    }

    //解绑通知
    private object UnbindSuccessNotifier : (String) -> Unit {
        override fun invoke(it: String) {
            // Success callback for the unbind DELETE; like the bind notifier, it ignores the body
            // and reports true.
            unbindListener?.invoke(true)
        }
    }

    //解绑监听
    fun setUnbindListener(listener: (Boolean) -> Unit) {
        unbindListener = listener
    }

    //微信登录
    fun loginWithWeChat(context: Context) {
        try {
            // The !! throws if the WeChat API object is unavailable; the catch below turns that,
            // or any failure while sending, into a retry toast.
            val instance = ShareHelper.getWxApi()!!
            if (!instance.isWXAppInstalled()) {
                DialogUtils.showToast(context, "您还未安装微信客户端")
            } else {
                val req = SendAuth.Req()
                // snsapi_userinfo grants profile access, which fetchWxUserInfo needs later for
                // nickname and avatar. The method returns before any login result, which the
                // WeChat SDK delivers asynchronously.
                req.scope = "snsapi_userinfo"
                req.state = "eds_wx_login"
                ShareHelper.getWxApi()!!.sendReq(req)
            }
        } catch (ex: Throwable) {
            DialogUtils.showToast(context, "请稍后重试")
        }
    }

    //qq sdk登录
    fun loginWithQqSdk(context: Context) : IUiListener {
        val instance = Tencent.createInstance("YOUR_QQ_APP_ID", context)
        // The listener is returned even when QQ is not installed, in which case it is never passed
        // to login.
        val listener = object : IUiListener {
            override fun onError(result: UiError?) {
                DialogUtils.showToast(context, "QQ登录失败")
            }

            override fun onCancel() {
                DialogUtils.showToast(context, "QQ取消登录")
            }

            override fun onComplete(data: Any?) {
                // The SDK result is turned into a string and parsed; null or unparsable JSON
                // becomes a default QQLoginToken, which still goes into the lookup below.
                val token = try {
                    gson.fromJson(data.toString(), QQLoginToken::class.java)
                        ?: QQLoginToken()
                } catch (ex: Throwable) {
                    QQLoginToken()
                }
                loginWithQq(context, token)
            }
        }
        // The cast throws if a non-Activity Context is passed, so callers must supply an Activity.
        if (instance.isSupportSSOLogin(context as Activity)) {
            // A still-valid session is logged out first so login starts a new authorization
            // instead of reusing it.
            if (instance.isSessionValid()) {
                instance.logout(context)
            }
            instance.login(context, "get_user_info", listener)
        } else {
            DialogUtils.showToast(context, "您还未安装 QQ 客户端")
        }
        return listener
    }

    //token换取
    private fun exchangeWxToken(context: Context, wxToken: WxLoginToken) {
        val data = mutableMapOf(
            Pair("source", "Android"),
            Pair("device", PrefsStore.getString(context, "device"))
        )
        data["wx_openid"] = wxToken.openid
        data["wx_unionid"] = wxToken.unionid
        // POST /token/wx; a null parse result skips saveSession, so nothing is stored and no
        // screen opens.
        ApiClient.postJson(context, "/token/wx", data, { response ->
            gson.fromJson(response, AuthRes::class.java)?.apply {
                saveSession(context, this)
            }
        }, {
            if (it.second.isNotEmpty()) {
                DialogUtils.showToast(context, it.second)
            } else if (!DialogUtils.handleErrorCode(context, it.first)) {
                DialogUtils.showToast(context, "登录失败：${it.first}")
            }
        })
    }

    private fun loginWithQq(context: Context, qqToken: QQLoginToken) {
        // Same lookup as WeChat, but only the openid is passed on to the exchange.
        ApiClient.headJson("/user/qq", listOf(Pair("qq_openid", qqToken.openid)) , {
            CommonUtils.logInfo(it.toString())
            //存在记录，则重新换取token
            exchangeQqToken(context, qqToken.openid)
        }, {
            CommonUtils.logInfo(it.toString())
            when (it.first) {
                //查不到
                HttpURLConnection.HTTP_NO_CONTENT -> {
                    val token = PrefsStore.getString(context, "token")
                    //已经登录，调用绑定账号
                    if (token.isNotEmpty()) {
                        // Type 1 is QQ in bind, unbind and the phone-binding extras.
                        this.bindAccount(context, 1, qqToken)
                    } else {
                        //未登录，绑定手机号
                        openBindPhoneUI(context, qqToken)
                    }
                }
                else -> {
                    if (it.second.isNotEmpty()) {
                        DialogUtils.showToast(context, it.second)
                    } else if (!DialogUtils.handleErrorCode(context, it.first)) {
                        DialogUtils.showToast(context, "登录失败：${it.first}")
                    }
                }
            }
        })
    }

    /**
     * Type codes: 0 WeChat, 1 QQ, 2 Weibo; any other value adds nothing but the type entry.
     */
    fun unbindAccount(context: Context, type: Int, data: ThirdAccount) {
        val body = mutableListOf<Pair<String, Any>>(Pair("type", type))
        when (type) {
            0 -> {
                body.add(Pair("wx_openid", data.wx_openid))
                body.add(Pair("wx_unionid", data.wx_unionid))
            }
            1 -> {
                body.add(Pair("qq_openid", data.qq_openid))
            }
            2 -> {
                body.add(Pair("wb_access_token", data.wb_access_token))
            }
        }
        // 日志中不输出访问令牌
        CommonUtils.logInfo(body.filter { it.first != "wb_access_token" }.toString())
        // DELETE /user/unbind/{type}; success is reported through UnbindSuccessNotifier.
        ApiClient.deleteJson(context, "/user/unbind/$type", UnbindSuccessNotifier, {
            if (it.second.isNotEmpty()) {
                DialogUtils.showToast(context, it.second)
            } else if (!DialogUtils.handleErrorCode(context, it.first)) {
                DialogUtils.showToast(context, "获取失败：${it.first}")
            }
            // On every failure the listener receives false after the toast.
            unbindListener?.invoke(false)
        })
    }

    /**
     * The branch is picked by the runtime class of data, not by type, and an unmatched class does
     * nothing, so no listener call happens. Each branch fetches the provider profile
     * asynchronously and submits only from the callback. The fetchers pass empty info objects on
     * failure, so the bind still runs, just without a real nickname and avatar.
     */
    private fun bindAccount(context: Context, type: Int, data: Any?) {
        val body = mutableMapOf<String, Any>(Pair("type", type))
        when (data) {
            is WxLoginToken -> {
                body["wx_openid"] = data.openid
                body["wx_unionid"] = data.unionid
                fetchWxUserInfo(context, data) { info ->
                    body["avatar"] = info.headimgurl
                    body["nickname"] = info.nickname
                    submitBind(context, body)
                }
            }
            is Oauth2AccessToken -> {
                // Weibo has no openid here; the access token itself identifies the account.
                body["wb_access_token"] = data.token
                fetchWbUserInfo(context, data) { info ->
                    body["avatar"] = info.avatar_large
                    body["nickname"] = info.name
                    submitBind(context, body)
                }
            }
            is QQLoginToken -> {
                body["qq_openid"] = data.openid
                fetchQqUserInfo(context, data) { info ->
                    body["avatar"] = info.figureurl_qq_1
                    body["nickname"] = info.nickname
                    submitBind(context, body)
                }
            }
        }
    }

    private fun submitBind(context: Context, body: Map<String, Any>) {
        // 日志中不输出访问令牌
        CommonUtils.logInfo(body.filterKeys { it != "wb_access_token" }.toString())
        // POST /user/bind; failures show the error and then report false, so the bind listener is
        // told the outcome either way.
        ApiClient.postJson(context, "/user/bind", body, BindSuccessNotifier, {
            if (it.second.isNotEmpty()) {
                DialogUtils.showToast(context, it.second)
            } else if (!DialogUtils.handleErrorCode(context, it.first)) {
                DialogUtils.showToast(context, "绑定失败：${it.first}")
            }
            bindListener?.invoke(false)
        })
    }

    //token换取
    private fun exchangeQqToken(context: Context, openid: String) {
        val data = mutableMapOf(
            Pair("source", "Android"),
            Pair("device", PrefsStore.getString(context, "device"))
        )
        data["qq_openid"] = openid
        ApiClient.postJson(context, "/token/qq", data, { response ->
            gson.fromJson(response, AuthRes::class.java)?.apply {
                saveSession(context, this)
            }
        }, {
            if (it.second.isNotEmpty()) {
                DialogUtils.showToast(context, it.second)
            } else if (!DialogUtils.handleErrorCode(context, it.first)) {
                DialogUtils.showToast(context, "登录失败：${it.first}")
            }
        })
    }

    private fun saveSession(context: Context, it: AuthRes) {
        // Reset on every attempt, before validation, so even a rejected session clears the flag.
        ApiClient.expiredNotified = false
        // A false result stops here: no token is saved, no navigation happens, and no toast is
        // shown by this method.
        if (!CacheManager.ensureAuthorized(context, it)) {
            // 校验未通过则不再保存
            return
        }
        // Saved with the scheme prefix, e.g. token "abc" is stored as "Bearer abc". A stored token
        // also makes later 204 lookups take the account-link path instead of phone binding.
        PrefsStore.saveString(context, "token", "Bearer " + it.token)
        PrefsStore.saveString(context, "refresh_token", it.refresh_token)
        // Runs only after both tokens are saved; the main screen opens only when the profile fetch
        // succeeds.
        UserRepository.fetchAuthorInfo(context, null, true, { userInfo ->
            DialogUtils.showToast(context, "登录成功")
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK allows starting from a non-Activity context, and CLEAR_TASK drops the
                // login screens so Back cannot return to them.
                flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            // Reports the sign-in to Umeng analytics keyed by the user id as a string.
            MobclickAgent.onProfileSignIn(userInfo.user_id.toString())
        }, {
            if (it.second.isNotEmpty()) {
                DialogUtils.showToast(context, it.second)
            } else if (!DialogUtils.handleErrorCode(context, it.first)) {
                DialogUtils.showToast(context, "获取失败：${it.first}")
            }
        })
    }

    private fun fetchWxUserInfo(context: Context, wxToken: WxLoginToken, callback: (WxInfo) -> Unit) {
        // Token and openid are inserted without URL encoding.
        val url = String.format(
            "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
            wxToken.access_token,
            wxToken.openid
        )
        // Both branches always invoke the callback, with an empty WxInfo on network failure or bad
        // JSON, so callers always continue.
        Fuel.get(CommonUtils.signInUrl(url)).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val response = result.get()
                    CommonUtils.logInfo("weixin: -> $response")
                    val wxInfo = try {
                        gson.fromJson(response, WxInfo::class.java) ?: WxInfo()
                    } catch (ex: Throwable) {
                        WxInfo()
                    }
                    callback(wxInfo)
                }
                is Result.Failure -> {
                    DialogUtils.showToast(context, "获取头像昵称失败")
                    callback(WxInfo())
                }
            }
        }
    }

    private fun fetchWbUserInfo(context: Context, token: Oauth2AccessToken,  callback: (WbInfo) -> Unit) {
        val url = String.format(
            "https://api.weibo.com/2/users/show.json?access_token=%s&uid=%s",
            token.token,
            token.uid
        )
        Fuel.get(CommonUtils.signInUrl(url)).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val response = result.get()
                    CommonUtils.logInfo("weibo: -> $response")
                    val weiboInfo = try {
                        gson.fromJson(response, WbInfo::class.java) ?: WbInfo()
                    } catch (ex: Throwable) {
                        WbInfo()
                    }
                    callback(weiboInfo)
                }
                is Result.Failure -> {
                    // Unlike the WeChat and QQ fetchers, a Weibo failure shows no toast before
                    // passing an empty WbInfo.
                    callback(WbInfo())
                }
            }
        }
    }

    private fun fetchQqUserInfo(context: Context, token: QQLoginToken, callback: (QQInfo) -> Unit) {
        // oauth_consumer_key uses the same app id string passed to Tencent.createInstance.
        val url = String.format(
            "https://graph.qq.com/user/get_user_info?access_token=%s&oauth_consumer_key=%s&openid=%s",
            token.access_token,
            "YOUR_QQ_APP_ID",
            token.openid
        )
        Fuel.get(CommonUtils.signInUrl(url)).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val response = result.get()
                    CommonUtils.logInfo("QQ: -> $response")
                    val qqInfo = try {
                        gson.fromJson(response, QQInfo::class.java) ?: QQInfo()
                    } catch (ex: Throwable) {
                        QQInfo()
                    }
                    callback(qqInfo)
                }
                is Result.Failure -> {
                    DialogUtils.showToast(context, "获取头像昵称失败")
                    callback(QQInfo())
                }
            }
        }
    }

    //打开绑定手机号ui
    private fun openBindPhoneUI(activity: Context, data: Any) {
        // Type extras use the same codes as bind and unbind. The ids are set right away, but the
        // screen starts only from the profile callback, after nickname and avatar are added. An
        // unmatched data class opens nothing.
        val intent = Intent(activity, AuthBindPhoneActivity::class.java)
        when (data) {
            is WxLoginToken -> {
                intent.apply {
                    putExtra("type", 0)
                    putExtra("openId", data.openid)
                    putExtra("unionId", data.unionid)
                }
                fetchWxUserInfo(activity, data) { info ->
                    intent.putExtra("nickname", info.nickname)
                    intent.putExtra("avatar", info.headimgurl)
                    activity.startActivity(intent)
                }
            }
            is Oauth2AccessToken -> {
                intent.apply {
                    putExtra("type", 2)
                    // Weibo passes its access token instead of an openid.
                    putExtra("token", data.token)
                }
                fetchWbUserInfo(activity, data) { info ->
                    intent.putExtra("nickname", info.name)
                    intent.putExtra("avatar", info.avatar_large)
                    activity.startActivity(intent)
                }
            }
            is QQLoginToken -> {
                intent.apply {
                    putExtra("type", 1)
                    putExtra("openId", data.openid)
                }
                fetchQqUserInfo(activity, data) { info ->
                    intent.putExtra("nickname", info.nickname)
                    intent.putExtra("avatar", info.figureurl_qq_1)
                    activity.startActivity(intent)
                }
            }
        }
    }
}
