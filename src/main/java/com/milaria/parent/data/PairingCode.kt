package com.milaria.parent.data

/** 配对码 */
data class PairingCode(
    val code: String,
    val deviceId: String,
    val expiresAtMillis: Long,
)
