package com.milaria.parent.data

/** 小孩设备 */
data class ChildDevice(
    val id: String = "",
    val childName: String = "",
    val model: String = "",
    val status: String = "pending",
    val pairedAt: Long? = null,
)
