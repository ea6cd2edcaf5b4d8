/*
 * Holds issued tokens with user and permission data, and stamps the receipt time in milliseconds
 * so expiry can be derived.
 */
package com.galvoro.account.data

data class TokenBundle(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,           // 秒
    val userId: Long,
    val scope: String,
    val user: User?,
    val perms: List<String>,
    val receivedAt: Long = System.currentTimeMillis(),
) {
    /**
     * Milliseconds since the epoch. For example, receivedAt 1,000,000 with expiresIn 3600 gives
     * 4,600,000, and by default isExpiring turns true from 4,480,000.
     */
    val expiresAt: Long get() = receivedAt + expiresIn * 1000L

    /** 是否临近过期（提前 [earlySeconds] 视为过期）。 */
    fun isExpiring(earlySeconds: Long = 120): Boolean =
        System.currentTimeMillis() >= expiresAt - earlySeconds * 1000L
}
