package com.galvoro.account.ui

private suspend fun confirmScan(state: AppState, text: String) {
    // Forwards the scanned text unchanged to the state's confirmation.
    state.qrConfirm(text)
}
