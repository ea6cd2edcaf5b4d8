/*
 * Holds a ticket string, its expiresIn count, and scanner entries as String-Long pairs.
 */
package com.galvoro.account.data

data class QrTicket(
    val ticket: String,
    val expiresIn: Int,
    val scanners: List<Pair<String, Long>>,
)
