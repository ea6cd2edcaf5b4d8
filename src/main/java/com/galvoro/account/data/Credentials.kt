/*
 * Builds a Basic Authorization header from the client id and secret string resources, joined by a
 * colon and Base64-encoded without line breaks.
 */
package com.galvoro.account.data

import android.content.Context
import android.util.Base64
import com.galvoro.account.R

/** 客户端凭据：未登录时的请求用 Basic 客户端鉴权。 */
object Credentials {
    fun basicHeader(context: Context): String {
        val pair = context.getString(R.string.client_id) + ":" + context.getString(R.string.client_secret)
        return "Basic " + Base64.encodeToString(pair.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }
}
