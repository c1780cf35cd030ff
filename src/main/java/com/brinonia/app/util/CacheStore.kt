package com.brinonia.app.util

import android.content.Context
import java.io.File

/**
 * 磁盘缓存：每个 key 一个文件（cacheDir/CacheStore），首行为过期时间（毫秒，0 为不过期），其后为值。
 */
class CacheStore private constructor(private val dir: File) {

    private fun file(key: String) = File(dir, CommonUtils.md5(key))

    /**
     * null when absent or expired; an expired entry is deleted.
     */
    operator fun get(key: String): String? {
        val file = file(key)
        if (!file.exists()) return null
        val text = file.readText()
        val expiry = text.substringBefore('\n').toLongOrNull() ?: 0L
        if (expiry in 1..System.currentTimeMillis()) {
            file.delete()
            return null
        }
        return text.substringAfter('\n')
    }

    /**
     * @param seconds lifetime; 0 or less keeps the value until removed
     */
    fun put(key: String, value: String, seconds: Int = 0) {
        val expiry = if (seconds > 0) System.currentTimeMillis() + seconds * 1000L else 0L
        dir.mkdirs()
        file(key).writeText("$expiry\n$value")
    }

    fun remove(key: String) {
        file(key).delete()
    }

    fun clearAll() {
        dir.listFiles()?.forEach { it.delete() }
    }

    companion object {
        fun getInstance(context: Context): CacheStore {
            return CacheStore(File(context.cacheDir, "CacheStore"))
        }
    }
}
