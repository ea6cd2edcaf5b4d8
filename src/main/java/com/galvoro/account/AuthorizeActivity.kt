package com.galvoro.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import com.galvoro.account.data.Vault
import com.galvoro.account.ui.AppState
import com.galvoro.account.ui.GalvoroTheme

/**
 * Authorization screen. The ticket is read from the link's "ticket" query
 * parameter, the "ticket" intent extra, or the link's "qr" query parameter.
 * An optional "state" value (query parameter or extra) is passed back to the
 * caller together with the result.
 */
class AuthorizeActivity : ComponentActivity() {
    private var ticket: String? = null
    private var stateParam: String? = null     // opaque value the caller embeds
    private var callerPackage: String? = null  // package that launched us (Intent flow)
    /**
     * Guards leaveToCaller so a repeated status callback never sets a second result or relaunches
     * the caller again.
     */
    private var resultSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Vault.init(this)
        enableEdgeToEdge()

        // The screen can be opened through a link (query parameters) or through a
        // plain Intent that only carries extras, so a ticket is not guaranteed.
        val data: Uri? = intent?.data
        // Precedence: link "ticket", then extra "ticket", then link "qr". If all are absent,
        // AuthorizeRoot receives a null ticket.
        ticket = data?.getQueryParameter("ticket")
            ?: intent?.getStringExtra("ticket")
            ?: data?.getQueryParameter("qr")
        // The query parameter wins over the extra. If both are missing, the returned "state" extra
        // is null.
        stateParam = data?.getQueryParameter("state")
            ?: intent?.getStringExtra("state")

        // Identify who launched us (for the Intent-return path).
        callerPackage = callingPackage
            ?: launchedFromPackage
            ?: referrer?.takeIf { it.scheme == "android-app" }?.host

        setContent {
            val state = remember { AppState(applicationContext) }
            GalvoroTheme(state.themeMode) {
                // Every status reported by AuthorizeRoot ends this screen through leaveToCaller.
                AuthorizeRoot(state, ticket) { status -> leaveToCaller(status) }
            }
        }
    }

    /**
     * Hand control back to whoever invoked us (only once):
     *  1. If it used startActivityForResult (callingActivity set) → normal finish.
     *  2. Otherwise, if the caller package is known and we are not the task root →
     *     best-effort relaunch of the caller package, then finish.
     *  3. Otherwise close our own task when we are its root, or just finish.
     */
    private fun leaveToCaller(status: String) {
        if (resultSent) return
        resultSent = true
        // Only the exact string "approved" yields RESULT_OK. Every other status is returned as
        // RESULT_CANCELED.
        val code = if (status == "approved") Activity.RESULT_OK else Activity.RESULT_CANCELED
        setResult(
            code,
            Intent().apply {
                putExtra("status", status)
                putExtra("state", stateParam)
                putExtra("ticket", ticket)
            },
        )

        if (callingActivity != null) {
            // startActivityForResult caller regains focus automatically.
            finish()
            return
        }

        val pkg = callerPackage
        // Relaunching the caller must never crash this app, so failures are ignored.
        if (pkg != null && !isTaskRoot) {
            // A null launch intent (for example, a package with no launcher activity) skips the
            // relaunch but still finishes.
            packageManager.getLaunchIntentForPackage(pkg)?.let { back ->
                back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                runCatching { startActivity(back) }
            }
            finish()
        } else if (isTaskRoot) {
            // As task root, this closes the whole task instead of leaving it behind after finish.
            finishAndRemoveTask()
        } else {
            finish()
        }
    }
}
