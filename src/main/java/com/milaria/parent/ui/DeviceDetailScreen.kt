/*
 * Renders the parent-side detail screen for one device and the dialogs it uses. The screen
 * collects the view model's flows as lifecycle-aware state and passes those state holders to
 * `DeviceDetailContent`. It then layers confirmation, password, pairing-code and error dialogs on
 * top, each shown while its flag or value is set. Confirm buttons clear their dialog flag before
 * calling the view model. `MinutesDialog` is shared by `AppRuleRow` and `RequestCard` to collect a
 * daily limit and an optional monthly limit. `ActivityRow` formats one event with an icon prefix
 * and a local timestamp.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.milaria.parent.data.ActivityEvent
import com.milaria.parent.data.AppRuleInfo
import com.milaria.parent.data.InstalledAppInfo
import com.milaria.parent.data.PairingCode
import com.milaria.parent.data.UnblockRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Collects the view model's flows only while the lifecycle is at least started. The three dialog
 * flags are remembered `MutableState` objects, so `DeviceDetailContent` can raise them and this
 * function reacts by showing the matching dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceDetailScreen(vm: DeviceDetailViewModel, onBack: () -> Unit) {
    // The body reads these State objects itself, so they are kept as objects, not values.
    val detailState = vm.detail.collectAsStateWithLifecycle()
    // Delegated read used by the title bar, while `detailState` itself goes to the content so that
    // it reads the value at its own scope.
    val detail by detailState
    val usage = vm.usage.collectAsStateWithLifecycle()
    val events = vm.events.collectAsStateWithLifecycle()
    val unblockRequests = vm.requests.collectAsStateWithLifecycle()
    val uiError by vm.error.collectAsStateWithLifecycle()
    val reissuedCode by vm.reissuedCode.collectAsStateWithLifecycle()
    val showPassword = remember { mutableStateOf(false) }
    // Delegates to `showPassword`, so a write through this variable and a write through the object
    // passed to the content change the same flag.
    var showPasswordDialog by showPassword
    val showReset = remember { mutableStateOf(false) }
    var showResetConfirm by showReset
    val showReissue = remember { mutableStateOf(false) }
    var showReissueConfirm by showReissue

    // The search text and the filter are held here and passed down as state objects. They
    // therefore survive recompositions of the content, starting as an empty query and the
    // "limited" filter.
    val query = remember { mutableStateOf("") }
    val filter = remember { mutableStateOf("limited") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { DeviceDetailTitle(detail) },
                navigationIcon = {
                    IconButton(onClick = onBack) { BackNavigationIcon() }
                }
            )
        }
    ) { padding ->
        DeviceDetailContent(vm, detailState, unblockRequests, events, usage, filter, query, showReset, showPassword, showReissue)(padding)
    }

    // The dialogs are declared after the `Scaffold`, so they sit above it, and each is shown only
    // while its flag is true.
    if (showReissueConfirm) {
        AlertDialog(
            onDismissRequest = { showReissueConfirm = false },
            title = { ReissueTitle() },
            text = { ReissueText() },
            confirmButton = {
                TextButton(onClick = { showReissueConfirm = false; vm.reissuePairingCode() }) { ReissueConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { showReissueConfirm = false }) { CancelLabel() } },
        )
    }

    // 재발급된 페어링 코드 표시
    reissuedCode?.let { pc -> PairingCodeDialog(pc) { vm.dismissReissuedCode() } }

    // Confirming clears the flag before calling `resetAllRules`, so the dialog closes whether or
    // not the reset succeeds.
    if (showResetConfirm) {
        AlertDialog(
            onDismissRequest = { showResetConfirm = false },
            title = { ResetTitle() },
            text = { ResetText() },
            confirmButton = {
                TextButton(onClick = { showResetConfirm = false; vm.resetAllRules() }) { ResetConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { showResetConfirm = false }) { CancelLabel() } },
        )
    }

    // `PasswordDialog` never closes itself. Both callbacks here set the flag to false, which
    // removes it from composition and discards the typed text.
    if (showPasswordDialog) {
        PasswordDialog(
            onConfirm = { pw -> showPasswordDialog = false; vm.setUnlockPassword(pw) },
            onDismiss = { showPasswordDialog = false },
        )
    }

    // Shown whenever the view model's error is non-null. Dismissing calls `clearError` rather than
    // changing any local flag.
    uiError?.let { msg -> ErrorDialog(msg) { vm.clearError() } }

}

/** Shows a new pairing code; the device list shows a freshly issued one the same way. */
@Composable
internal fun PairingCodeDialog(pc: PairingCode, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { PairingCodeTitle() },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                // Groups the code in fours for readability: "12345678" becomes "1234 5678",
                // "123456" becomes "1234 56", and an empty code shows nothing.
                Text(pc.code.chunked(4).joinToString(" "), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(8.dp))
                Text("아이 기기의 LoveKids에 이 코드를 입력하세요. 5분간 유효합니다.")
            }
        },
        confirmButton = { TextButton(onClick = onClose) { CloseLabel() } },
    )
}

@Composable
internal fun ErrorDialog(msg: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { ErrorTitle() },
        text = { Text(msg) },
        confirmButton = { TextButton(onClick = onDismiss) { OkLabel() } },
    )
}

@Composable
internal fun AppRuleRow(info: InstalledAppInfo, rule: AppRuleInfo?, usedMinutes: Int, favorite: Boolean, onFavorite: () -> Unit, onSave: (String, Int?, Int?) -> Unit) {
    // An app with no rule is treated as mode "block".
    val mode = rule?.mode ?: "block"
    var showLimitDialog by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        // The last argument is the callback that opens the limit dialog; the other arguments are
        // passed straight through.
        AppRuleRowContent(mode, usedMinutes, info, favorite, onFavorite, rule, onSave, { showLimitDialog = true })
    }
    if (showLimitDialog) {
        // Seeds the dialog with the rule's current limits. Confirming closes it and saves mode
        // "limited" with the chosen daily and monthly minutes.
        MinutesDialog(rule?.dailyMinutes, rule?.monthlyMinutes, { d, m -> showLimitDialog = false; onSave("limited", d, m) }, { showLimitDialog = false })
    }
}

@Composable
private fun MinutesDialog(
    initialDaily: Int?,
    initialMonthly: Int?,
    onConfirm: (daily: Int?, monthly: Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    // `remember` has no keys, so the initial values are read only when the dialog enters
    // composition. Because callers remove it on close, each reopening reseeds from the current
    // rule. The daily field defaults to "10" and the monthly field to empty.
    var daily by remember { mutableStateOf((initialDaily ?: 10).toString()) }
    var monthly by remember { mutableStateOf(initialMonthly?.toString() ?: "") }
    // Save is enabled only when the daily text parses to more than 0, so "" and "0" disable it. On
    // confirm, a monthly value of "" or "0" becomes null, meaning no monthly limit is passed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { MinutesTitle() },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text("하루 한도 (분)")
                Spacer(Modifier.height(4.dp))
                // 빠른 선택 프리셋
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each chip overwrites the daily text, for example tapping 30 sets it to "30".
                    listOf(10, 20, 30, 60).forEach { minutes ->
                        AssistChip(
                            onClick = { daily = minutes.toString() },
                            label = { MinuteChipLabel(minutes) },
                        )
                    }
                }
                // Edits are accepted only if every character is a digit and the length is at most
                // 4, so the daily limit tops out at 9999. Any other edit is dropped and the field
                // keeps its previous text.
                OutlinedTextField(
                    value = daily,
                    onValueChange = { v -> if (v.all(Char::isDigit) && v.length <= 4) daily = v },
                    label = { DailyMinutesLabel() },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                Text("월 한도 (분, 선택)")
                // Same digit-only rule, but up to 5 characters, so at most 99999 minutes per
                // month.
                OutlinedTextField(
                    value = monthly,
                    onValueChange = { v -> if (v.all(Char::isDigit) && v.length <= 5) monthly = v },
                    label = { MonthlyMinutesLabel() },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = (daily.toIntOrNull() ?: 0) > 0,
                onClick = {
                    val d = daily.toIntOrNull()?.takeIf { it > 0 }
                    val m = monthly.toIntOrNull()?.takeIf { it > 0 }
                    onConfirm(d, m)
                },
            ) { SaveLabel() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { CancelLabel() } },
    )
}

@Composable
internal fun RequestCard(
    req: UnblockRequest,
    onAllow: () -> Unit,
    onAllowWithLimit: (Int) -> Unit,
    onReject: () -> Unit,
) {
    // Local flag for the limited-allow dialog; it is lost if the card leaves composition.
    var showLimit by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
            Text("아이가 ‘${req.label}’ 사용을 요청했어요", fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Allow and Limit each take an equal share of the width left after the Reject
                // button.
                Button(onClick = onAllow, modifier = Modifier.weight(1f)) { AllowLabel() }
                FilledTonalButton(onClick = { showLimit = true }, modifier = Modifier.weight(1f)) { LimitLabel() }
                TextButton(onClick = onReject) { RejectLabel() }
            }
        }
    }
    if (showLimit) {
        // Starts the daily value at 30 with no monthly value and ignores any monthly entry. The
        // `?: 30` fallback applies only if `d` is null, which the enabled check on Save already
        // excludes.
        MinutesDialog(initialDaily = 30, initialMonthly = null, onConfirm = { d, _ -> showLimit = false; onAllowWithLimit(d ?: 30) }, onDismiss = { showLimit = false })
    }
}

@Composable
internal fun ActivityRow(event: ActivityEvent) {
    // A new formatter is built on every composition, using the device locale and time zone.
    // `event.at` is read as epoch milliseconds, for example 0 is shown in local time for the first
    // moment of 1970.
    val dateFormat = SimpleDateFormat("M월 d일 HH:mm", Locale.getDefault())
    val time = dateFormat.format(Date(event.at))
    // Unlock failures, unlocks and the three bypass-type events get their own icons; any other or
    // unknown type falls back to a bullet.
    val prefix = when (event.type) {
        "unlock_fail" -> "🔑"
        "unlock" -> "🔓"
        "overlay_off", "accessibility_off", "pip_bypass" -> "⚠️"
        else -> "•"
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(prefix, modifier = Modifier.padding(end = 8.dp))
            // The text column takes the width left after the icon, so long messages wrap instead
            // of pushing the icon.
            Column(modifier = Modifier.weight(1f)) {
                Text(event.message, style = MaterialTheme.typography.bodyMedium)
                Text(time, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
            }
        }
    }
}


@Composable
private fun PasswordDialog(onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // Held as plain text for as long as the dialog is composed.
    var pw by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { PasswordTitle() },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text("아이가 이 비밀번호를 넣으면 5분간 모든 앱이 열립니다.")
                Spacer(Modifier.height(8.dp))
                // The number-password keyboard is only an input hint: `onValueChange` accepts any
                // text, including letters.
                OutlinedTextField(
                    value = pw,
                    onValueChange = { pw = it },
                    label = { PasswordLabel() },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(pw) }, enabled = pw.length >= 4) { ConfirmLabel() } },
        dismissButton = { TextButton(onClick = onDismiss) { CancelLabel() } },
    )
}
