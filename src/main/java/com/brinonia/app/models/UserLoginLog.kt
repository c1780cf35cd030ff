/*
 * Holds one login record; device and location default to "未知", time to 0.
 */
package com.brinonia.app.models

data class UserLoginLog(
    val ID:Int = 0,
    val device:String? = "未知",
    val login_time:Long = 0L,
    val location:String? = "未知"
)
