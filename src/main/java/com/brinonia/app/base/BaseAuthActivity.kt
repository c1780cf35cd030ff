/*
 * Gives every activity that extends it shared behaviour. On create it calls the push agent's
 * onAppStart and locks the screen to portrait, and startActivity(Intent) plays a slide animation.
 * A down touch outside the focused EditText hides the soft keyboard before the event is dispatched
 * as usual. Subclasses also get helpers that switch the status bar icons dark or light, copy text
 * to the clipboard, and run a callback only when a permission is already granted.
 */
package com.brinonia.app.base

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.brinonia.app.R
import com.brinonia.app.util.DialogUtils
import com.umeng.message.PushAgent

@SuppressLint("Registered")
open class BaseAuthActivity : AppCompatActivity() {

    override fun finish() {
        super.finish()
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        // Called right after super.startActivity so the slide animations replace the default
        // transition into the screen being opened.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //友盟统计初始化
        val mPushAgent = PushAgent.getInstance(this)
        mPushAgent.onAppStart()

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    protected fun setStatusFontDark() {
        if (Build.VERSION.SDK_INT >= 23) {
            val decorView = window.decorView
            // Assigning rather than OR-ing replaces every other systemUiVisibility flag. Below API
            // 23 the light status bar flag is not available, so nothing changes there.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    protected fun setStatusFontLight() {
        if (Build.VERSION.SDK_INT >= 23) {
            val decorView = window.decorView
            // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears the light flag and any other flags,
            // which brings back light icons.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * Returns true only for a non-null EditText whose window bounds do not contain the touch. The
     * comparisons are strict, so edge points count as outside: a field at (0,100) sized 300x50
     * spans y 100..150, so a touch at y=150 returns true.
     */
    private fun isTouchOutside(view: View?, event: MotionEvent): Boolean {
        if ((view != null) && (view is EditText)) {
            val leftTop = intArrayOf(0, 0)
            //获取输入框当前的location位置
            view?.getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom = top + view.height
            val right = left + view.width
            return !(event.x > left && event.x < right
                    && event.y > top && event.y < bottom)
        }
        // 如果焦点不是EditText则忽略
        return false
    }


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        //按下位置在有焦点的输入框之外时，就隐藏键盘
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val vT = this.currentFocus
            if (isTouchOutside(vT, ev)) {
                // vT is non-null here because isTouchOutside returns true only for a non-null
                // EditText.
                hideKeyboard(vT!!.windowToken)
            }
        }
        // The event is passed on in every case, so hiding the keyboard never swallows the tap.
        return super.dispatchTouchEvent(ev)
    }

    //隐藏键盘
    protected fun hideKeyboard(binder: IBinder?) {
        if (binder != null) {
            val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            im?.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    //复制到剪贴板
    protected fun copy(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the current primary clip with a plain-text clip labelled "text".
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    /**
     * Checks only the current grant state and never requests the permission, so the callback runs
     * at once or not at all.
     */
    protected fun doIfPermitted(permission: String, callback: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            callback()
        } else {
            DialogUtils.showPermissionToast(this, permission)
        }
    }

}
