/*
 * Converts server JSON into User, TokenBundle and Profile with org.json's opt getters, which give
 * 0, "" or null for missing keys instead of throwing. tokens and profile both reuse user for the
 * nested "user" object and stringList for "userPerms".
 */
package com.galvoro.account.data

import org.json.JSONArray
import org.json.JSONObject

/** JSON ↔ 模型转换（基于 org.json） */
object Json {

    fun user(o: JSONObject?): User? {
        if (o == null) return null
        return User(
            userId = o.optLong("userID"),
            userName = o.optString("userName").ifBlank { o.optString("username") },
            nickname = o.optString("nickname").ifBlank { o.optString("userName") },
            avatar = o.optStringOrNull("avatar"),
            email = o.optStringOrNull("email"),
            phone = o.optStringOrNull("phone"),
            phoneMasked = o.optStringOrNull("phoneMasked"),
        )
    }

    fun stringList(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until a.length()) {
            val s = a.optString(i)
            // Blank entries are dropped, so ["read","", " "] becomes ["read"].
            if (s.isNotBlank()) out.add(s)
        }
        return out
    }

    fun tokens(data: JSONObject): TokenBundle = TokenBundle(
        accessToken = data.optString("access_token"),
        refreshToken = data.optString("refresh_token"),
        expiresIn = data.optLong("expires_in", 7200L),
        userId = data.optLong("userID"),
        scope = data.optString("scope"),
        user = user(data.optJSONObject("user")),
        perms = stringList(data.optJSONArray("userPerms")),
    )

    fun profile(data: JSONObject): Profile {
        // A missing user object aborts with IllegalStateException, while a missing session only
        // leaves session null.
        val u = user(data.optJSONObject("user")) ?: throw IllegalStateException("缺少用户信息")
        val session = data.optJSONObject("session")?.let {
            SessionInfo(
                sessionId = it.optLong("sessionId"),
                device = it.optString("device"),
                location = it.optString("location"),
                time = it.optString("time"),
                expiresAt = it.optString("expiresAt"),
            )
        }
        return Profile(
            user = u,
            perms = stringList(data.optJSONArray("userPerms")),
            session = session,
            scope = data.optString("scope"),
        )
    }
}
