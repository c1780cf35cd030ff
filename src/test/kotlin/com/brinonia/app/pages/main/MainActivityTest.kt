package com.brinonia.app.pages.main

import android.content.Intent
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.auth.tap
import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : AppTest() {

    @Test
    fun closingSignInOpensGuestHome() {
        launch(AuthActivity::class.java).tap(R.id.auth_close)
        val main = launch(MainActivity::class.java, nextStarted()!!)
        main.tap(R.id.home_login_btn)
        val auth = nextStarted()!!
        assertEquals(AuthActivity::class.java.name, auth.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, auth.flags)
        main.tap(R.id.main_tab_news)
        assertEquals(AuthActivity::class.java.name, nextStarted()?.component?.className)
    }
}
