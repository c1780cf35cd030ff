/*
 * Shows the user settings screen, where each row either opens another screen or acts in place.
 * onCreate inflates the layout, initViews looks up every row and fills in the current cache size,
 * and initListeners then attaches click handlers, so the views must be bound before the listeners
 * are set. Most rows start a separate activity with an Intent. The cache row clears the cache and
 * refreshes its size text, and the logout text ends the session and returns to the auth screen in
 * a fresh task.
 */
package com.brinonia.app.pages.user.setting

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.brinonia.app.R
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.common.BrowserActivity
import com.brinonia.app.pages.user.real.UserRealActivity
import com.brinonia.app.pages.user.setting.security.UserSecurityActivity
import com.brinonia.app.util.CacheManager
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.PrefsStore
import com.umeng.analytics.MobclickAgent

class UserSettingActivity : BaseAuthActivity() {
    private lateinit var userEditFL: FrameLayout
    private lateinit var userSecurityFL: FrameLayout
    private lateinit var userRealNameFL: FrameLayout
    private lateinit var userCacheFL: FrameLayout
    private lateinit var cacheValueTV: TextView
    private lateinit var userProblemsFL: FrameLayout
    private lateinit var userFeedbackFL: FrameLayout
    private lateinit var userAboutFL: FrameLayout
    private lateinit var loginOutTV: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_setting_main)


        initViews()
        initListeners()
    }

    private fun initViews() {
        userEditFL = findViewById(R.id.user_setting_user_edit)
        userSecurityFL = findViewById(R.id.user_setting_security)
        userRealNameFL = findViewById(R.id.user_setting_real_name)
        userCacheFL = findViewById(R.id.user_setting_cache)
        cacheValueTV = findViewById(R.id.user_setting_cache_value)
        // The size is read once here and is refreshed only by the cache row's click handler, not
        // when returning to this screen.
        cacheValueTV.text = CacheManager.getCacheSizeText(this)
        userProblemsFL = findViewById(R.id.activity_user_setting_problems)
        userFeedbackFL = findViewById(R.id.activity_user_setting_feedback)
        userAboutFL = findViewById(R.id.activity_user_setting_about)
        loginOutTV = findViewById(R.id.activity_user_setting_login_out)
    }

    private fun initListeners() {
        userEditFL.setOnClickListener {
            val intent = Intent(this@UserSettingActivity, UserEditActivity::class.java)
            startActivity(intent)
        }
        userSecurityFL.setOnClickListener {
            val intent = Intent(this@UserSettingActivity, UserSecurityActivity::class.java)
            startActivity(intent)
        }
        userRealNameFL.setOnClickListener {
            val intent = Intent(this@UserSettingActivity, UserRealActivity::class.java)
            startActivity(intent)
        }
        userProblemsFL.setOnClickListener {
            val intent = Intent(this@UserSettingActivity, BrowserActivity::class.java)
            // The help page address is the H5 base from CommonUtils with /problems appended,
            // passed under the "url" extra.
            intent.putExtra("url", CommonUtils.getH5Url() + "/problems")
            startActivity(intent)
        }
        userFeedbackFL.setOnClickListener {
            val intent = Intent(this@UserSettingActivity, SettingFeedbackActivity::class.java)
            startActivity(intent)
        }
        userAboutFL.setOnClickListener {
            val intent = Intent(this@UserSettingActivity, SettingAboutActivity::class.java)
            startActivity(intent)
        }
        loginOutTV.setOnClickListener {

            // Stored tokens are removed first; the toast and the analytics profile sign-off
            // follow, then the repository caches are cleared before navigation.
            PrefsStore.clearTokens(this@UserSettingActivity)
            Toast.makeText(this@UserSettingActivity, "登出成功", Toast.LENGTH_SHORT).show()

            MobclickAgent.onProfileSignOff()

            val intent = Intent(this@UserSettingActivity, AuthActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
            // Combined, they clear every activity in the task, so Back from the auth screen cannot
            // reach logged-in pages.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            UserRepository.clearAllCaches(this@UserSettingActivity)
            startActivity(intent)
            finish()
        }

        userCacheFL.setOnClickListener {
            // After clearing, the size text is recomputed rather than set to zero, so it shows
            // whatever CacheManager still reports.
            CacheManager.clearCache(this@UserSettingActivity)
            cacheValueTV.text = CacheManager.getCacheSizeText(this@UserSettingActivity)
        }
    }
}
