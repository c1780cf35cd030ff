/*
 * Pairs an integer id and a fragment with an optional title.
 */
package com.brinonia.app.models

import com.brinonia.app.base.BaseFragment

data class Pager(val id: Int, val fragment: BaseFragment, val title: String= "")
