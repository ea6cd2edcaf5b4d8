package com.galvoro.account.data

/** 授权记录：平台与已授予的权限范围。 */
data class GrantItem(
    val id: Long,
    val appName: String,
    val appIcon: String?,
    val scopes: List<String>,
    val grantedAt: String?,
    val description: String?,
)
