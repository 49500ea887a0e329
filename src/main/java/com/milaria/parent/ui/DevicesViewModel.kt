/*
 * Backs device management with three StateFlows: the device list from DeviceRepository, the
 * pairing code of the latest addition, and an error message. Each action runs in viewModelScope
 * and writes a failure's message to error instead of throwing. The UI resets pairing and error
 * itself through dismissPairing and clearError.
 */
package com.milaria.parent.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.milaria.parent.data.ChildDevice
import com.milaria.parent.data.DeviceRepository
import com.milaria.parent.data.PairingCode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DevicesViewModel(
    private val repo: DeviceRepository = DeviceRepository(),
) : ViewModel() {

    /**
     * A failure in the stream ends it with an empty list and sets error.
     * WhileSubscribed(5_000) keeps the query alive five seconds after the last collector leaves,
     * so a quick resubscribe does not restart it.
     */
    val devices: StateFlow<List<ChildDevice>> =
        repo.observeDevices()
            .catch { e ->
                _error.value = e.localizedMessage ?: "기기 목록 조회 실패"
                emit(emptyList())
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Holds the code from the last successful addDevice; null when none is pending or after
     * dismissPairing.
     */
    private val _pairing = MutableStateFlow<PairingCode?>(null)
    val pairing: StateFlow<PairingCode?> = _pairing

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    fun addDevice(childName: String) {
        viewModelScope.launch {
            try {
                // Only a successful call replaces the pairing; a failure leaves any earlier code
                // in place.
                _pairing.value = repo.createDeviceWithPairingCode(childName)
            } catch (e: Exception) {
                _error.value = e.localizedMessage ?: "기기 등록 실패"
            }
        }
    }

    fun dismissPairing() { _pairing.value = null }

    fun clearError() { _error.value = null }

    fun deleteDevice(id: String) {
        viewModelScope.launch {
            try {
                // devices is not edited here; it changes only through what observeDevices emits.
                repo.deleteDevice(id)
            } catch (e: Exception) {
                _error.value = e.localizedMessage ?: "기기 삭제 실패"
            }
        }
    }
}
