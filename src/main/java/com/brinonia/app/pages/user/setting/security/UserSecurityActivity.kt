/*
 * Shows the account-security menu: password settings, phone and third-party bindings, and a link
 * to the login log. setupMenus creates the adapter and the rows, setMenuClickListener routes taps,
 * and loadThirdAccount fetches binding state and rewrites the tips of the WeChat, Weibo and QQ
 * rows. onCreate must run setupMenus first, because the other two use the lateinit adapter.
 * Binding screens start with request code 986, and a RESULT_OK return reloads the binding state.
 */
package com.brinonia.app.pages.user.setting.security

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.brinonia.app.R
import com.brinonia.app.adapter.MenuAdapter2
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.MenuNewModel
import com.brinonia.app.models.ThirdAccount
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore

class UserSecurityActivity : BaseAuthActivity() {
  private lateinit var menusRV: RecyclerView
  private lateinit var adapter: MenuAdapter2
  private var thirdAccount = ThirdAccount()

  private fun loadThirdAccount() {
    UserRepository.fetchThirdAccount(this, { tA ->
      this.thirdAccount = tA

      // Indices 4, 5 and 6 match the list positions of the WeChat, Weibo and QQ rows in
      // setupMenus. A bound account shows its nickname, or "已绑定" if the nickname is empty, in
      // text_success. For example, wx_openid "abc" with an empty wx_nickname gives "已绑定".
      if (thirdAccount.wx_openid != "") {
        adapter.updateTip(4, "${thirdAccount.wx_nickname.let { if (it == "") "已绑定" else it }}", R.color.text_success)
      } else {
        adapter.updateTip(4, "${thirdAccount.wx_nickname.let { if (it == "") "未绑定" else it }}", R.color.text_tip)
      }

      if (thirdAccount.wb_access_token != "") {
        adapter.updateTip(5, "${thirdAccount.wb_nickname.let { if (it == "") "已绑定" else it }}", R.color.text_success)
      } else {
        adapter.updateTip(5, "${thirdAccount.wb_nickname.let { if (it == "") "未绑定" else it }}", R.color.text_tip)
      }

      if (thirdAccount.qq_openid != "") {
        adapter.updateTip(6, "${thirdAccount.qq_nickname.let { if (it == "") "已绑定" else it }}", R.color.text_success)
      } else {
        adapter.updateTip(6, "${thirdAccount.qq_nickname.let { if (it == "") "未绑定" else it }}", R.color.text_tip)
      }
    }, { resp ->
      if (resp.second.isNotEmpty())
        DialogUtils.showToast(this, resp.second)
      else if (!DialogUtils.handleErrorCode(this, resp.first))
        DialogUtils.showToast(this, "第三方账号信息获取失败：${resp.first}")
    })
  }

  private fun initViews() {
    menusRV = findViewById(R.id.user_security_menus)
  }

  private fun setMenuClickListener() {
    // The values handled here match the first MenuNewModel argument rather than list position. ID
    // 2, the phone row, has no branch, so tapping it does nothing.
    adapter.setOnItemClick { position ->
      when (position) {
        0 -> {
          // An account with a formal password goes to ResetPassActivity, and one without goes to
          // the SMS flow. If the status request fails, the SMS flow opens as well.
          UserRepository.fetchPasswordStatus(this, { hasFormalPass ->
            if (hasFormalPass) {
              val intent = Intent(this, ResetPassActivity::class.java)
              startActivity(intent)
            } else {
              val intent = Intent(this, ResetPassSmsActivity::class.java)
              startActivity(intent)
            }

          }, { resp ->
            val intent = Intent(this, ResetPassSmsActivity::class.java)
            startActivity(intent)
          })
        }
        1 -> {
          DialogUtils.showToast(this, "暂未开放")
        }
        3, 4, 5 -> {
          val intent = Intent(this, UserBindAccountActivity::class.java)

          when (position) {
            // IDs map to bind types as WeChat 3 to 0, Weibo 4 to 2, and QQ 5 to 1.
            3 -> intent.putExtra("type", 0)
            4 -> intent.putExtra("type", 2)
            else -> intent.putExtra("type", 1)
          }

          // 986 is the request code that onActivityResult checks before reloading bindings.
          startActivityForResult(intent, 986)
        }
        6 -> {
          val intent = Intent(this, UserLoginLogActivity::class.java)
          startActivity(intent)
        }
      }
    }
  }

  private fun setupMenus() {
    // With no item animator, updateTip redraws rows without change animations.
    menusRV.itemAnimator = null
    menusRV.isNestedScrollingEnabled = false

    adapter = MenuAdapter2(arrayListOf())

    menusRV.apply {
      layoutManager = LinearLayoutManager(this@UserSecurityActivity)
      adapter = this@UserSecurityActivity.adapter
    }

    // Entries with ID -1 and a title are section headers. The third-party rows start as "未绑定"
    // until loadThirdAccount replaces their tips.
    val menuList = arrayListOf(
      MenuNewModel(0, null, "设置登录密码"),
      MenuNewModel(1, null, "设置支付密码", lineShow = false),
      MenuNewModel(-1, title = "账号绑定"),
      MenuNewModel(2, R.drawable.acc, "手机绑定", content = PrefsStore.getString(this, "phone_number")),
      MenuNewModel(3, R.drawable.wx, "微信绑定", "", "未绑定", R.color.text_tip),
      MenuNewModel(4, R.drawable.weibo, "微博绑定", "", "未绑定", R.color.text_tip),
      MenuNewModel(5, R.drawable.qq, "QQ绑定", "", "未绑定", R.color.text_tip, lineShow = false),
      MenuNewModel(-1, title = "登录日志"),
      MenuNewModel(6, null, "查看登录日志", lineShow = false)
    )

    adapter.setItems(menuList)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    CommonUtils.logInfo("$requestCode")

    // A cancelled or failed binding screen leaves the shown binding state as it is.
    if (resultCode != Activity.RESULT_OK)
      return

    when (requestCode) {
      986 -> {
        loadThirdAccount()
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.act_user_security)

    initViews()

    setupMenus()

    setMenuClickListener()

    loadThirdAccount()
  }
}
