/*
 * Immutable value pairing a pkg string with a label; equality compares both.
 */
package com.milaria.parent.data

data class InstalledAppInfo(
    val pkg: String,
    val label: String,
)
