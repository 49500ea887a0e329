/*
 * Immutable value holding a request's id, pkg, label and Long time.
 */
package com.milaria.parent.data

data class UnblockRequest(
    val id: String,
    val pkg: String,
    val label: String,
    val at: Long,
)
