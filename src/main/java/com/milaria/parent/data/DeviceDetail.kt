package com.milaria.parent.data

/** 受控设备的详情：安装清单、规则、收藏以及是否设了解锁密码。 */
data class DeviceDetail(
    val id: String,
    val childName: String,
    val status: String,
    val hasUnlockPassword: Boolean,
    val inventory: List<InstalledAppInfo>,
    val rules: Map<String, AppRuleInfo>,
    val favorites: Set<String> = emptySet(),
)
