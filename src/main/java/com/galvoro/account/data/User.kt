package com.galvoro.account.data

/** 账号用户。 */
data class User(
    val userId: Long,
    val userName: String,
    val nickname: String,
    val avatar: String?,
    val email: String?,
    val phone: String?,
    val phoneMasked: String?,
) {
    /** 展示名：昵称，没有时用用户名。 */
    val displayName: String get() = nickname.ifBlank { userName }
}
