/*
 * Loads data lazily for pager fragments. loadLazyData runs once, when the view is marked created
 * and the user-visible hint is true, whichever happens second. isDataLoaded is true while the load
 * is still pending and false once it has run. onDestroyView resets all three flags, so a recreated
 * view loads again.
 */
package com.brinonia.app.base

abstract class BaseFragment2: BaseFragment() {

    private var isVisibleToUser = false
    private var isViewCreated = false
    private var isDataLoaded = true

    open fun onVisibleToUser() {}
    open fun onInvisibleToUser() {}
    open fun loadLazyData() {}

    override fun onDestroyView() {
        super.onDestroyView()
        isDataLoaded = true
        isVisibleToUser = false
        isViewCreated = false
    }

    /**
     * Subclasses must call this once their view exists; until then no lazy load or visibility
     * callback fires.
     */
    fun markViewCreated() {
        isViewCreated = true
        if (isVisibleToUser && isViewCreated && isDataLoaded) {
            loadLazyData()
            isDataLoaded = false
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser

        if (this.isVisibleToUser && isViewCreated) {
            if (isDataLoaded) {
                loadLazyData()
                isDataLoaded = false
            }
            // Runs on every visible hint after view creation, not only on the first load.
            onVisibleToUser()
        } else if (isViewCreated && !this.isVisibleToUser) {
            onInvisibleToUser()
        }
    }
}
