package com.galvoro.account.ui

/** 编辑器当前编辑的字段。 */
enum class EditTarget { Nickname, Email, Password }
