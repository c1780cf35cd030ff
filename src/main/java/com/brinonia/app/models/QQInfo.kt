/*
 * Immutable holder for a return code, message, nickname, figureurl strings, gender and VIP-level
 * strings; every field has a default, so it can be built without arguments.
 */
package com.brinonia.app.models

data class QQInfo(val ret: Int = 0, val msg: String = "", val nickname: String = "", val figureurl: String = "",
                  val figureurl_1: String = "", val figureurl_2: String = "", val figureurl_qq_1: String = "",
                  val figureurl_qq_2: String = "", val gender: String = "男", val is_yellow_vip: String = "1",
                  val vip: String = "1", val yellow_vip_level: String = "7", val level: String = "7", val is_yellow_year_vip: String = "1")
