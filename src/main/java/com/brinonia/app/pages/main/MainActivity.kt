package com.brinonia.app.pages.main

import android.os.Bundle
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity

/** The main screen, opened after sign-in (or as a guest). */
class MainActivity : BaseAuthActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
