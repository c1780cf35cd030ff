/*
 * Adds tap-outside keyboard hiding on top of BaseAuthActivity: a down touch outside the focused
 * EditText hides the keyboard through the inherited hideKeyboard. The super call then runs
 * BaseAuthActivity's identical check on the same event.
 */
package com.brinonia.app.base

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

/**
 * Adds keyboard hiding on taps outside the focused input to BaseAuthActivity.
 */
@SuppressLint("Registered")
open class BaseInputActivity : BaseAuthActivity() {

    /**
     * The parent's isTouchOutside is private, so this class keeps its own copy with the same
     * strict bounds test.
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
                // isTouchOutside returns true only for a non-null EditText, so vT cannot be null
                // here.
                hideKeyboard(vT!!.windowToken)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

}
