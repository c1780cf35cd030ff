/*
 * A choosable option: a title, a status code and a selected flag that defaults to false.
 */
package com.brinonia.app.models

data class ChooseModel(val title: String, val status: Int, val selected: Boolean = false)
