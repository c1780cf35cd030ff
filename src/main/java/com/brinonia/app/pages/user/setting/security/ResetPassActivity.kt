/*
 * Shows a one-column menu that lets the signed-in user choose how to change the password, then
 * opens the matching screen. onCreate inflates the layout, then binds menusRV, then fills the list
 * and wires clicks. setupMenu must run after bindViews because it uses the lateinit menusRV.
 */
package com.brinonia.app.pages.user.setting.security

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.brinonia.app.R
import com.brinonia.app.adapter.MenuAdapter2
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.MenuNewModel

class ResetPassActivity : BaseAuthActivity() {

    private lateinit var menusRV: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pass_root)

        bindViews()
        setupMenu()
        setupExtras()
    }

    private fun bindViews() {
        menusRV = findViewById(R.id.reset_pass_menus)
    }

    private fun setupMenu() {
        menusRV.itemAnimator = null
        menusRV.isNestedScrollingEnabled = false

        val list = ArrayList<MenuNewModel>()
        val adapter = MenuAdapter2(list)
        menusRV.layoutManager = LinearLayoutManager(this)
        menusRV.adapter = adapter

        // The first entry, with id -1 and only a title, acts as a header row; ids 0 and 1 are the
        // two choices.
        val menuArray = arrayListOf(
            MenuNewModel(-1, title = "请选择验证方式"),
            MenuNewModel(0, null, "通过验证码修改"),
            MenuNewModel(1, null, "通过原密码修改")
        )
        adapter.setItems(menuArray)

        // Only 0 opens the SMS-code screen. Any other value the adapter reports falls through to
        // the old-password screen.
        adapter.setOnItemClick { i ->
            when (i) {
                0 -> {
                    val intent = Intent(this, ResetPassSmsActivity::class.java)
                    startActivity(intent)
                }
                else -> {
                    val intent = Intent(this, ResetPassPassActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    private fun setupExtras() {
    }
}
