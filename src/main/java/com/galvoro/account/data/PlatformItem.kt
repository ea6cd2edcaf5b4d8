package com.galvoro.account.data

/** 平台项 */
data class PlatformItem(
    val appId: Long,
    val appKey: String,
    val name: String,
    val icon: String?,
    val description: String,
    val status: String,
    val lastLoginAt: String?,
    val onlineSessions: Int,
    val isCurrentApp: Boolean,
)
