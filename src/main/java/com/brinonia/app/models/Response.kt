package com.brinonia.app.models

/**
 * 后端返回的数据格式
 */
data class Response(val error_msg: String = "",
                    val data: Any? = null,// data事实上可以支持任何类型,故声明为Any?
                    val status: String = "error",
                    val error_code: Int = 99999,)
