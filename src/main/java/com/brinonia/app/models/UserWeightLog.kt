/*
 * Pairs a date string with a Double weight; defaults are empty and 0.0.
 */
package com.brinonia.app.models

data class UserWeightLog (
    val date:String = "",
    val weight:Double = 0.0
)
