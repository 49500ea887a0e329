/*
 * Immutable value holding one event's id, type, message and Long time.
 */
package com.milaria.parent.data

data class ActivityEvent(
    val id: String,
    val type: String,
    val message: String,
    val at: Long,
)
