/*
 * Hosts a UserFragment for the author whose id arrives in the "userId" intent extra, with both ids
 * handed to the fragment only once UserRepository.fetchUserId delivers its id to the callback.
 */
package com.brinonia.app.pages.author

import android.os.Bundle
import android.view.WindowManager
import com.brinonia.app.R
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.pages.main.UserFragment

class AuthorActivity : BaseAuthActivity() {

    private lateinit var fragmentUser: UserFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flags are added before super.onCreate so the layout is drawn under a
        // translucent status bar from the start.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_author)
        initViews()
        initData()
        initUserFragment()
    }

    private fun initViews() {

    }

    private fun initData() {

    }

    private fun initUserFragment() {
        // The fragment is declared in activity_author, so this lookup only succeeds after
        // setContentView.
        fragmentUser = supportFragmentManager.findFragmentById(R.id.userFragment) as UserFragment
        UserRepository.fetchUserId(this) { followedId ->
            val userId = intent.getLongExtra("userId", -1)

            fragmentUser.setUserIds(userId, followedId)
        }
    }

}
