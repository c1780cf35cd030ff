/*
 * Lets the signed-in user see, link and unlink WeChat, QQ and Weibo accounts on one screen.
 * onCreate reads the starting tab from the "type" extra, binds the views and calls
 * loadAccountInfo, which fetches the profile for the header and the linked-account record. Only
 * when that record arrives are the click listeners installed and the status drawn. bindType is
 * shared state: tab clicks change it, refreshBindStatus renders from it and the submit button
 * branches on it. Linking and unlinking go through AuthManager, whose callbacks show a toast, set
 * an OK result and reload everything.
 */
package com.brinonia.app.pages.user.setting.security

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.SpannableSetItem
import com.brinonia.app.models.ThirdAccount
import com.brinonia.app.util.AuthManager
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.sina.weibo.sdk.auth.sso.SsoHandler
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent

class UserBindAccountActivity : BaseAuthActivity() {
    private lateinit var tipTV: TextView
    private lateinit var avatarIV: ImageView
    private lateinit var nameTV: TextView
    private lateinit var qqTV: TextView
    private lateinit var wechatTV: TextView
    private lateinit var weiboTV: TextView
    private lateinit var submitTV: TextView
    private var ssoHandler: SsoHandler? = null
    /**
     * Holds the listener returned when QQ login starts, so onActivityResult can pass the SDK its
     * result; it stays null until then.
     */
    private var mTencentListener: IUiListener? = null
    private var bindType = 0 // 0 微信 1 qq 2微博
    /**
     * Each successful fetch replaces this whole object, and every bound-or-unbound decision on
     * this screen reads it.
     */
    private var thirdAccount = ThirdAccount()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_bind_account_activity)
        // If the extra is missing, the screen opens on tab 0.
        bindType = intent.getIntExtra("type", 0)
        bindViews()
        loadAccountInfo()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ssoHandler?.authorizeCallBack(requestCode, resultCode, data)
        // The Tencent SDK needs the activity result passed back together with the same listener
        // before it can deliver the QQ login outcome.
        mTencentListener?.let { Tencent.onActivityResultData(requestCode, resultCode, data, it) }
    }

    private fun bindViews() {
        tipTV = findViewById(R.id.user_bind_tip)
        avatarIV = findViewById(R.id.user_bind_avatar)
        nameTV = findViewById(R.id.user_bind_nickname)
        qqTV = findViewById(R.id.user_bind_account_qq)
        wechatTV = findViewById(R.id.user_bind_account_wechat)
        weiboTV = findViewById(R.id.user_bind_account_weibo)
        submitTV = findViewById(R.id.user_bind_submit)
    }

    /**
     * Runs after every successful account fetch, so the listeners are replaced each time. Until
     * the first fetch succeeds, tapping the tabs or the submit button does nothing.
     */
    private fun setClickListeners() {
        qqTV.setOnClickListener {
            // Switching tabs only changes state and redraws; no network call is made.
            bindType = 1
            refreshBindStatus()
        }
        wechatTV.setOnClickListener {
            bindType = 0
            refreshBindStatus()
        }
        weiboTV.setOnClickListener {
            bindType = 2
            refreshBindStatus()
        }

        // The unbind and bind callbacks work the same way: a toast shows the outcome, and
        // RESULT_OK is set on success so the caller can tell something changed. The data is
        // reloaded even on failure, so the tip and button follow the server state.
        AuthManager.setUnbindListener { isSuccess ->
            DialogUtils.showToast(
                this,
                if (isSuccess) "解除成功" else "解除失败"
            )
            if (isSuccess) {
                val intent = Intent()
                // This sets the result without finishing the activity, so the user stays on this
                // screen.
                setResult(Activity.RESULT_OK, intent)
            }
            loadAccountInfo()
        }

        AuthManager.setBindListener { isSuccess ->
            DialogUtils.showToast(
                this,
                if (isSuccess) "绑定成功" else "绑定失败"
            )
            if (isSuccess) {
                val intent = Intent()
                setResult(Activity.RESULT_OK, intent)
            }
            loadAccountInfo()
        }
        submitTV.setOnClickListener {
            // Each branch offers unlinking when that provider's stored identifier is non-empty,
            // and otherwise starts linking.
            when (bindType) {
                0 -> {
                    if (thirdAccount.wx_openid != "") { // unbind
                        // Unlinking asks for confirmation first, and only the first button (isBtn1
                        // true) goes ahead.
                        DialogUtils.showConfirmDialog(
                            this,
                            "是否解除绑定",
                            "确认",
                            "取消",
                            false
                        ) { isBtn1 ->
                            if (isBtn1) {
                                AuthManager.unbindAccount(this, 0, thirdAccount)
                            }
                        }
                    } else {
                        AuthManager.loginWithWeChat(this)
                    }
                }
                1 -> {
                    if (thirdAccount.qq_openid != "") {
                        DialogUtils.showConfirmDialog(
                            this,
                            "是否解除绑定",
                            "确认",
                            "取消",
                            false
                        ) { isBtn1 ->
                            if (isBtn1) {
                                AuthManager.unbindAccount(this, 1, thirdAccount)
                            }
                        }
                    } else {
                        // The listener is kept so the QQ login result can be routed back through
                        // onActivityResult.
                        mTencentListener = AuthManager.loginWithQqSdk(this)
                    }
                }
                2 -> {
                    // Weibo counts as bound when its access token is non-empty, not its openid,
                    // the same test refreshBindStatus uses, so the button label and the action
                    // agree.
                    if (thirdAccount.wb_access_token != "") {
                        DialogUtils.showConfirmDialog(
                            this,
                            "是否解除绑定",
                            "确认",
                            "取消",
                            false
                        ) { isBtn1 ->
                            if (isBtn1) {
                                AuthManager.unbindAccount(this, 2, thirdAccount)
                            }
                        }
                    } else {
                        // An unbound Weibo account has no linking path and only shows a toast.
                        DialogUtils.showToast(this, "敬请期待")
                    }
                }
            }
        }
    }

    /**
     * The two requests run independently, so the header can fill even if the account fetch fails,
     * and the reverse.
     */
    private fun loadAccountInfo() {
        // 加载用户信息
        UserRepository.fetchAuthorInfo(this, null, true, { authorInfo ->
            ImageUtils.loadImage(this, avatarIV, authorInfo.avatar, -1)
            nameTV.text = authorInfo.nickname
        }, { (code, msg) ->
            if (msg.isNotEmpty()) {
                DialogUtils.showToast(this, msg)
            } else if (!DialogUtils.handleErrorCode(this, code)) {
                DialogUtils.showToast(this, "获取资料：$code")
            }
        })
        // 加载三方账号信息
        UserRepository.fetchThirdAccount(this, { account ->
            thirdAccount = account
            // Order matters here: thirdAccount must be assigned before refreshBindStatus reads it.
            setClickListeners()
            refreshBindStatus()
        }, { (code, msg) ->
            if (msg.isNotEmpty()) {
                DialogUtils.showToast(this, msg)
            } else if (!DialogUtils.handleErrorCode(this, code)) {
                DialogUtils.showToast(this, "获取资料：$code")
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun refreshBindStatus() {
        // The array order matches the bindType values, so each view's index equals its bindType.
        val views = arrayOf(wechatTV, qqTV, weiboTV)
        val texts = listOf("微信", "QQ", "微博")
        // Only the selected tab shows its label. For example, bindType 1 gives "", "QQ", "" for
        // WeChat, QQ and Weibo.
        views.forEachIndexed { itemIndex, iView ->
            iView.text = if (itemIndex == bindType) texts[itemIndex] else ""
        }
        when (bindType) {
            0 -> {
                if (thirdAccount.wx_openid != "") {
                    // When a nickname is present it is padded with spaces. For example, the
                    // nickname Ann gives "该账号已与微信账号 Ann 绑定", and the span item marks that nickname
                    // with colorFont28.
                    val text =
                        "该账号已与微信账号${if (thirdAccount.wx_nickname != "") " ${thirdAccount.wx_nickname} " else ""}绑定"
                    val spannable = arrayListOf(
                        SpannableSetItem(
                            thirdAccount.wx_nickname ?: "",
                            "",
                            getString(R.color.colorFont28),
                            null,
                            false,
                            0f,
                            true
                        )
                    )
                    // highlightText applies the span list to the built sentence before it is
                    // shown.
                    tipTV.text = CommonUtils.highlightText(text, spannable)
                    submitTV.text = "解除绑定"
                } else {
                    // The unbound state uses plain text with no highlighting, and the button
                    // offers linking.
                    tipTV.text = "该账号未绑定微信账号"
                    submitTV.text = "绑定"
                }
            }
            1 -> {
                // Same layout as the WeChat branch, keyed on qq_openid and qq_nickname.
                if (thirdAccount.qq_openid != "") {
                    val text =
                        "该账号已与QQ账号${if (thirdAccount.qq_nickname != "") " ${thirdAccount.qq_nickname} " else ""}绑定"
                    val spannable = arrayListOf(
                        SpannableSetItem(
                            thirdAccount.qq_nickname ?: "",
                            "",
                            getString(R.color.colorFont28),
                            null,
                            false,
                            0f,
                            true
                        )
                    )
                    tipTV.text = CommonUtils.highlightText(text, spannable)
                    submitTV.text = "解除绑定"
                } else {
                    tipTV.text = "该账号未绑定QQ账号"
                    submitTV.text = "绑定"
                }
            }
            2 -> {
                // Weibo is again tested by its access token, the same test the submit button uses.
                if (thirdAccount.wb_access_token != "") {
                    val text =
                        "该账号已与微博账号${if (thirdAccount.wb_nickname != "") " ${thirdAccount.wb_nickname} " else ""}绑定"
                    val spannable = arrayListOf(
                        SpannableSetItem(
                            thirdAccount.wb_nickname ?: "",
                            "",
                            getString(R.color.colorFont28),
                            null,
                            false,
                            0f,
                            true
                        )
                    )
                    tipTV.text = CommonUtils.highlightText(text, spannable)
                    submitTV.text = "解除绑定"
                } else {
                    tipTV.text = "该账号未绑定微博账号"
                    submitTV.text = "绑定"
                }
            }
        }
    }

}
