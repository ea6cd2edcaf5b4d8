package com.galvoro.account

import android.app.Application
import com.galvoro.account.data.CrashReporter
import com.galvoro.account.data.Vault

/** Application class: initializes [Vault] and installs the crash reporter. */
class GalvoroApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity's onCreate; the activities call Vault.init
        // again themselves.
        Vault.init(this)
        CrashReporter.install(this)
    }
}
