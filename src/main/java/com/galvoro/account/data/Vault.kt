package com.galvoro.account.data

import android.content.Context
import android.content.SharedPreferences

/** 本机键值存储：会话令牌与界面设置，保存在应用私有的 SharedPreferences。 */
object Vault {
    private var prefs: SharedPreferences? = null

    /** Only the first call opens the store; later calls keep it. */
    fun init(context: Context) {
        if (prefs == null) prefs = context.applicationContext.getSharedPreferences("vault", Context.MODE_PRIVATE)
    }

    fun get(key: String): String? = prefs?.getString(key, null)

    fun put(key: String, value: String) {
        prefs?.edit()?.putString(key, value)?.apply()
    }

    fun remove(key: String) {
        prefs?.edit()?.remove(key)?.apply()
    }
}
