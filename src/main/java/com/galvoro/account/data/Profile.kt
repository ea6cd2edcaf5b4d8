package com.galvoro.account.data

/** 完整资料。 */
data class Profile(
    val user: User,
    val perms: List<String>,
    val session: SessionInfo?,
    val scope: String,
)
