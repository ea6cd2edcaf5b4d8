package com.galvoro.account.data

/** 扫码页见到的上下文。 */
data class QrScanInfo(
    val status: String,
    val userName: String,
    val userAvatar: String?,
    val userId: Long,
    val intentLabel: String,
    val targetName: String,
    val targetType: String,
    val targetIcon: String? = null,
    val homeUrl: String? = null,
    val scopes: List<String> = emptyList(),
    val scopeLabels: List<String> = emptyList(),
)
