package com.galvoro.account.data

import org.json.JSONObject

/** 字段缺失、为 null 或空白时返回 null（用于 nullable 字段），否则返回其字符串值。 */
fun JSONObject.optStringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).ifBlank { null }
