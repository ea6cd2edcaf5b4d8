/*
 * Describes one session: a numeric id, with device, location, time and expiry as text.
 */
package com.galvoro.account.data

data class SessionInfo(
    val sessionId: Long,
    val device: String,
    val location: String,
    val time: String,
    val expiresAt: String,
)
