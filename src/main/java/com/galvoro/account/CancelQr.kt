/*
 * Suspends while state cancels the ticket; failures propagate.
 */
package com.galvoro.account

import com.galvoro.account.ui.AppState

internal suspend fun cancelQr(state: AppState, ticket: String) {
    state.qrCancel(ticket)
}
