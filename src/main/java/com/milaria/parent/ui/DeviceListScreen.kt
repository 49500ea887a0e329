/*
 * Shows the parent's child devices and the dialogs that go with them. Devices, the pending pairing
 * code and the last error are collected from DevicesViewModel as lifecycle-aware state. Each
 * change redraws the list, and the code and error dialogs show whenever their values are non-null.
 * The floating button opens a local add dialog whose confirm calls addDevice. Each dialog's
 * dismiss calls back into the view model, dismissPairing or clearError, to clear the value that
 * keeps it open. DeviceCard draws one device and marks it connected only for the exact status
 * "paired".
 */
package com.milaria.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.milaria.parent.data.ChildDevice

/** 보호자의 아이 기기 목록: 추가(페어링 코드 발급), 삭제, 상세 열기, 로그아웃. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceListScreen(vm: DevicesViewModel, onSignOut: () -> Unit, onDeviceClick: (String) -> Unit) {
    // collectAsStateWithLifecycle collects only while the screen's lifecycle is at least started,
    // so updates that arrive in the background show on return.
    val devices by vm.devices.collectAsStateWithLifecycle()
    val pairing by vm.pairing.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    // Plain remember, so an open add dialog closes again if the activity is recreated.
    var showAdd by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("아이 기기") },
                actions = { with(DeviceListTopBarAction(onSignOut)) { invoke() } }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAdd = true }) { Icon(Icons.Filled.Add, contentDescription = "기기 추가") }
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The pieces are made here from one read of the list, so count, keys and rows agree.
            val list = devices
            // The row body gets the click callback and the view model, and reads the device at
            // each index from this same list.
            val itemContent = DeviceListItemContent(list, onDeviceClick, vm)
            // The cast holds because the list holds ChildDevice values; a device row's key is its
            // id.
            val keyOf = DeviceListItemsKeySelector({ (it as ChildDevice).id }, list)
            // LazyColumn requires item keys to be unique within the list, so two devices with the
            // same id would fail here.
            items(
                count = list.size,
                // A device id is never null.
                key = { index -> keyOf(index)!! },
                contentType = DeviceListItemsContentTypeSelector(DeviceListItemsNullContentType, list),
            ) { index -> with(itemContent) { invoke(index) } }
        }
    }

    // The name state lives inside this branch, so it is dropped when the dialog closes and each
    // new opening starts empty.
    if (showAdd) {
        var name by remember { mutableStateOf("") }
        // Confirm is disabled while the name is blank. It closes the dialog first, then passes the
        // trimmed name, so "  하늘 " is added as "하늘".
        AlertDialog(
            onDismissRequest = { showAdd = false },
            title = { Text("아이 기기 추가") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("아이 이름") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { showAdd = false; vm.addDevice(name.trim()) }, enabled = name.isNotBlank()) { Text("추가") }
            },
            dismissButton = { TextButton(onClick = { showAdd = false }) { CancelLabel() } },
        )
    }

    // 새 기기의 페어링 코드 (5분간 유효)
    pairing?.let { pc -> PairingCodeDialog(pc) { vm.dismissPairing() } }

    // The error dialog stays up while vm.error holds a message; only its dismiss, through
    // clearError, removes it.
    error?.let { msg -> ErrorDialog(msg) { vm.clearError() } }
}

/**
 * The whole card opens the device, and the trash icon calls onDelete at once; the tests find that
 * icon by the "삭제" description.
 */
@Composable
internal fun DeviceCard(device: ChildDevice, onClick: () -> Unit, onDelete: () -> Unit) {
    // Only the exact status "paired" counts as connected; any other value, missing included, gets
    // the pending look and label.
    val paired = device.status == "paired"
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(device.childName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // An empty model string hides the line, so a device shows its model only once the
                // store holds one.
                if (device.model.isNotEmpty()) Text(device.model, style = MaterialTheme.typography.bodySmall)
                // Paired shows in the success colours; any other status reads as still pending.
                Surface(
                    color = if (paired) MilaRiaExtended.successContainer else MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = if (paired) MilaRiaExtended.onSuccessContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                    shape = MaterialTheme.shapes.small,
                ) {
                    // The tests wait for these two exact labels to switch as the stored status
                    // changes.
                    Text(if (paired) "연결됨" else "연결 대기 중", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
                }
            }
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "삭제") }
        }
    }
}
