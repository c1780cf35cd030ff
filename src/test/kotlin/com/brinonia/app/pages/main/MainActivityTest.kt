package com.brinonia.app.pages.main

import android.content.Intent
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.auth.tap
import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : AppTest() {

    private fun started(type: Class<*>): Intent = nextStarted()!!.also { assertEquals(type.name, it.component?.className) }

    @Test
    fun closingSignInOpensGuestHome() {
        launch(AuthActivity::class.java).tap(R.id.auth_close)
        val main = launch(MainActivity::class.java, nextStarted()!!)
        main.tap(R.id.home_login_btn)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(AuthActivity::class.java).flags)
        main.tap(R.id.main_tab_news)
        started(AuthActivity::class.java)
    }
}
