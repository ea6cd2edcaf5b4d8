package com.galvoro.account.data

/** 业务或网络失败，[message] 直接就是给用户看的文案（来自后端 message）。 */
class ApiException(
    val code: Int,
    override val message: String,
    val httpStatus: Int = 200,
) : Exception(message) {
    /** 凭据失效/过期的特征：业务码或 HTTP 状态为 401。 */
    val isAuthError: Boolean get() = code == 401 || httpStatus == 401
}
