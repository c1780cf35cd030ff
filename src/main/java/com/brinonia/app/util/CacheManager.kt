/*
 * Singleton that measures and clears the app's internal and external cache directories, and checks
 * whether an AuthRes account is active. getCacheSizeText adds computeSize for both directories,
 * counting external storage only when it is mounted, and formatSize turns the byte count into a
 * two-decimal K/M/G/T string. clearCache deletes both directories with deleteRecursively and drops
 * two WebView databases. ensureAuthorized sends inactive accounts to AuthInviteActivity together
 * with their tokens.
 */
package com.brinonia.app.util

import android.content.Context
import android.content.Intent
import android.os.Environment
import com.brinonia.app.models.AuthRes
import com.brinonia.app.pages.auth.AuthInviteActivity
import java.io.File
import java.math.BigDecimal

/**
 * 缓存工具类
 */
object CacheManager {
    /*
     * 获取缓存文件大小
     */
    @Throws(Exception::class)
    fun getCacheSizeText(context: Context): String {
        var size = computeSize(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            size += computeSize(context.externalCacheDir)
        }
        return formatSize(size.toDouble())
    }

    /**
     * 递归计算文件大小
     */
    @Throws(Exception::class)
     fun computeSize(file: File?): Long {
        // Any exception, such as listFiles returning null for an unreadable path, is caught and
        // printed; the size summed so far is returned, so a failing subtree adds 0 or a partial
        // total.
        var size: Long = 0
        try {
            val fileList = file!!.listFiles()
            for (fileItem in fileList) {
                //如果下面还有文件
                if (fileItem.isDirectory) {
                    size += computeSize(fileItem)
                } else {
                    size += fileItem.length()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return size
    }

    /**
     * 格式化文件大小
     */

    private fun formatSize(size: Double): String {
        // Each step divides by 1024; for example 1,572,864 bytes gives 1536 K, then 1.5 M,
        // returned as "1.50M". Anything under 1024 bytes returns "0K".
        val kiloByte = size / 1024
        if (kiloByte < 1) {
            return "0K"
        }
        var megaByte = kiloByte / 1024
        if (megaByte < 1) {
            // Building from the double's text makes HALF_UP round the printed decimal digits.
            var result1 = BigDecimal(kiloByte.toString())
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "K"
        }
        val gigaByte = megaByte / 1024
        if (gigaByte < 1) {
            var result2 = BigDecimal(megaByte.toString())
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M"
        }
        val teraByte = gigaByte / 1024
        if (teraByte < 1) {
            var result3 = BigDecimal(gigaByte.toString())
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "G"
        }
        var result4 = BigDecimal(teraByte)
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "T"
    }

    /**
     * 清除缓存
     */
    fun clearCache(context: Context) {
        //清除内部缓存(/data/data/com.xxx.xxx/cache)
        deleteRecursively(context.cacheDir)
        //清除外部缓存(/sdcard/Android/data/com.xxx.xxx/cache)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // External files and the two databases are removed only while external storage is
            // mounted.
            deleteRecursively(context.externalCacheDir)
            //清除数据库中的缓存
            context.deleteDatabase("webview.db")
            context.deleteDatabase("webviewCache.db")
        }
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory, and stops at the
     * first failing child with false; the directory itself is deleted last.
     */
    private fun deleteRecursively(file: File?): Boolean {
        if (file != null && file.isDirectory) {
            var children = file.list()
            for (aChildren in children) {
                //递归删除目录中的子目录下
                if (!deleteRecursively(File(file, aChildren))) {
                    return false
                }
            }
        }
        return file!!.delete()
    }

    /**
     * Active accounts return true with no side effect; otherwise AuthInviteActivity starts with
     * token and refresh_token extras and false is returned so the caller can stop.
     */
    fun ensureAuthorized(context: Context,authRes:AuthRes): Boolean {
        if(authRes.is_active)
            return true
        else{
            val intent = Intent(context, AuthInviteActivity::class.java)
            intent.putExtra("token",authRes.token)
            intent.putExtra("refresh_token",authRes.refresh_token)
            context.startActivity(intent)
            return false
        }

    }


}
