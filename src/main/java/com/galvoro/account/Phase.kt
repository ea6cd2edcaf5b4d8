package com.galvoro.account

/** Phases of the authorization screen. */
internal enum class Phase { Loading, NeedLogin, Consent, Working, Done, Failed }
