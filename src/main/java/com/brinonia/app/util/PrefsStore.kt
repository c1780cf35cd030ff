/*
 * Thin wrapper over one private SharedPreferences file that stores and reads Long, String and Int
 * values and removes the two token keys. Methods that take a nullable context do nothing, or
 * return "", when it is null. Writes go through apply, so they are committed asynchronously.
 */
package com.brinonia.app.util

import android.content.Context
import io.reactivex.subjects.PublishSubject

object PrefsStore {
    private val subject: PublishSubject<Int> = PublishSubject.create<Int>()

    fun saveLong(context: Context?, key: String, value: Long) {
        // A null context makes this a no-op.
        context?.getSharedPreferences("com.brinonia.app.prefs", Context.MODE_PRIVATE)?.edit()?.putLong(key, value)?.apply()
    }

    fun saveString(context: Context?, key: String, value: String) {
        context?.getSharedPreferences("com.brinonia.app.prefs", Context.MODE_PRIVATE)?.edit()?.putString(key, value)?.apply()
    }

    fun getString(context: Context?, key: String): String {
        // Returns "" when the key is missing or the context is null.
        return context?.getSharedPreferences("com.brinonia.app.prefs", Context.MODE_PRIVATE)?.getString(key, "") ?: ""
    }

    /**
     * Two separate editors, each applied; either key is removed even if the other was absent.
     */
    fun clearTokens(context: Context?) {
        context?.getSharedPreferences("com.brinonia.app.prefs", Context.MODE_PRIVATE)?.edit()?.remove("token")?.apply()
        context?.getSharedPreferences("com.brinonia.app.prefs", Context.MODE_PRIVATE)?.edit()?.remove("refresh_token")?.apply()
    }

    fun saveInt(context: Context, key: String, value: Int) {
        context.getSharedPreferences("com.brinonia.app.prefs", Context.MODE_PRIVATE)
                .edit().putInt(key, value).apply()
    }

    fun getInt2(context: Context, key: String): Int {
        val preferences = context.getSharedPreferences("com.brinonia.app.prefs", Context.MODE_PRIVATE)
        // Returns -1 when the key is absent, so a stored -1 looks the same as a missing value.
        return preferences.getInt(key, -1)
    }

    fun getLong2(context: Context, key: String): Long {
        val preferences = context.getSharedPreferences("com.brinonia.app.prefs", Context.MODE_PRIVATE)
        // Like getInt2, -1 stands for both an absent key and a stored -1.
        return preferences.getLong(key, -1)
    }
}
