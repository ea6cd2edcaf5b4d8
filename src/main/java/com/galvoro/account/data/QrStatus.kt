/*
 * Holds a QR code's reported status text along with its scanned, confirmed and ready flags.
 */
package com.galvoro.account.data

data class QrStatus(
    val status: String,
    val scanned: Boolean,
    val confirmed: Boolean,
    val ready: Boolean,
)
