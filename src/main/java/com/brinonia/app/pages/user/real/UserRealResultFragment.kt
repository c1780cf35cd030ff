/*
 * Shows the verified name and ID number on the result page, taking its values from the host
 * UserRealActivity's userRealResult stream. The fragment subscribes when its view is created and
 * disposes of the subscription when the view is destroyed.
 */
package com.brinonia.app.pages.user.real

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment
import com.brinonia.app.models.RealNameStatus
import io.reactivex.disposables.Disposable

class UserRealResultFragment : BaseFragment() {
    // 控件
    private lateinit var nameText: TextView
    private lateinit var idText: TextView
    private var subscription: Disposable? = null

    // 监听处理用户认证结果
    @SuppressLint("CheckResult")
    private fun observeRealNameResult() {
        // This cast requires the host to be a UserRealActivity. The empty error handler ignores
        // stream errors. Only a PASSED status with a non-empty real_name changes the text, and
        // every other value leaves it as it is.
        subscription = (activity as UserRealActivity).userRealResult.subscribe({
            if (it.status == RealNameStatus.PASSED.status && it.real_name != "") {
                nameText.text = it.real_name
                idText.text = it.id_num
            }
        }, { })
    }

    private fun bindViews(v: View) {
        nameText = v.findViewById(R.id.fragment_user_real_result_name)
        idText = v.findViewById(R.id.fragment_user_real_result_id)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_user_real_result2, container, false)
        bindViews(rootView)

        observeRealNameResult()

        setupListeners()
        return rootView
    }

    override fun onDestroyView() {
        // Disposing here stops emissions from reaching the old views. Clearing the field lets the
        // next onCreateView subscribe again.
        subscription?.dispose()
        subscription = null
        super.onDestroyView()
    }

    private fun setupListeners() {

    }
}
