package com.galvoro.account.data

/**
 * 设备会话项
 * @param sessionId 会话 id
 * @param online 是否在线
 * @param isCurrent 是否当前设备
 * @param appName 所属平台名
 * @param offlineType 下线类型；在线时为 null
 */
data class DeviceItem(
    val sessionId: Long,
    val device: String,
    val ip: String,
    val location: String,
    val time: String,
    val logoutTime: String?,
    val online: Boolean,
    val isCurrent: Boolean,
    val appName: String,
    val offlineType: String?,
)
