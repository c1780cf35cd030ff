package com.fenmetro.hmage.picker

// 分组 Bucket
internal data class Bucket (
        val Id: Long = 0,
        val Cover: String = "",
        val Size: Int = 0,
        val Name: String = ""
)
