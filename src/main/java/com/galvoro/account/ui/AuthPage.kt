package com.galvoro.account.ui

/** 登录流程的页面；顺序决定切换动画的方向。 */
enum class AuthPage { Login, Register, Reset, QrLogin }
