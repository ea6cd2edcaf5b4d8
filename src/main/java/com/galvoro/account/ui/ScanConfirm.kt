/*
 * Hands scanned QR text straight to the app state's confirmation step.
 */
package com.galvoro.account.ui

internal suspend fun confirmScan(state: AppState, text: String) {
    state.qrConfirm(text)
}
