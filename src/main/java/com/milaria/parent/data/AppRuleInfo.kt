/*
 * Rule value: a mode string, plus daily and monthly minutes that default to null.
 */
package com.milaria.parent.data

data class AppRuleInfo(
    val mode: String,
    val dailyMinutes: Int? = null,
    val monthlyMinutes: Int? = null,
)
