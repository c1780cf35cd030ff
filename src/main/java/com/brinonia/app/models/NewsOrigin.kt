package com.brinonia.app.models

//这是news通知的源
data class NewsOrigin(val id: Long = 0,
                      val image: String = "",
                      val title: String = "",
                      val content: String = "",
                      val zanmsg_type: Int= ZanmsgRepostSource .ZANMSG.type )
