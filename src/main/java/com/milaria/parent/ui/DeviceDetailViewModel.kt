package com.milaria.parent.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.milaria.parent.data.ActivityEvent
import com.milaria.parent.data.DeviceDetail
import com.milaria.parent.data.DeviceRepository
import com.milaria.parent.data.PairingCode
import com.milaria.parent.data.UnblockRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DeviceDetailViewModel(
    private val deviceId: String,
    private val repo: DeviceRepository = DeviceRepository(),
) : ViewModel() {

    /**
     * A failure shows as null, which is also the starting value, and sets error, so a failed load
     * is told apart from one still loading. Upstream stays collected for 5 s after the last
     * subscriber leaves, so brief gaps such as a configuration change don't restart it.
     */
    val detail: StateFlow<DeviceDetail?> = repo.observeDevice(deviceId)
        .catch { e ->
            _error.value = e.localizedMessage ?: "기기 조회 실패"
            emit(null)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val usage: StateFlow<Map<String, Int>> = repo.observeTodayUsage(deviceId)
        .catch { emit(emptyMap()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    val events: StateFlow<List<ActivityEvent>> = repo.observeEvents(deviceId)
        .catch { emit(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val requests: StateFlow<List<UnblockRequest>> = repo.observeRequests(deviceId)
        .catch { emit(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Holds only the most recent failure; a newer one overwrites it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /** A freshly re-issued pairing code, surfaced for the parent to display.
     *  Null when no re-issued code is pending display. */
    private val _reissuedCode = MutableStateFlow<PairingCode?>(null)
    val reissuedCode: StateFlow<PairingCode?> = _reissuedCode

    fun resolveRequest(req: UnblockRequest, approve: Boolean, mode: String? = null, dailyMinutes: Int? = null) {
        // Each action launches its own coroutine, so two quick calls may finish in either order.
        // All are cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            try { repo.resolveRequest(deviceId, req, approve, mode, dailyMinutes) }
            catch (e: Exception) { _error.value = e.localizedMessage ?: "요청 처리 실패" }
        }
    }

    fun setRule(pkg: String, mode: String, dailyMinutes: Int? = null, monthlyMinutes: Int? = null) {
        viewModelScope.launch {
            try { repo.setAppRule(deviceId, pkg, mode, dailyMinutes, monthlyMinutes) }
            catch (e: Exception) { _error.value = e.localizedMessage ?: "규칙 저장 실패" }
        }
    }

    /** Generate a new pairing code for this device. The new code is
     *  exposed via [reissuedCode] so the parent can show it. */
    fun reissuePairingCode() {
        viewModelScope.launch {
            try {
                val code = repo.reissuePairingCode(deviceId)
                // Stays set until dismissReissuedCode; a later reissue replaces it.
                _reissuedCode.value = code
            } catch (e: Exception) {
                _error.value = e.localizedMessage ?: "코드 재발급 실패"
            }
        }
    }

    fun dismissReissuedCode() { _reissuedCode.value = null }

    /** Remove every per-app rule of this device. */
    fun resetAllRules() {
        viewModelScope.launch {
            try { repo.resetAllRules(deviceId) }
            catch (e: Exception) { _error.value = e.localizedMessage ?: "규칙 초기화 실패" }
        }
    }

    fun setFavorite(pkg: String, favorite: Boolean) {
        viewModelScope.launch {
            try { repo.setFavorite(deviceId, pkg, favorite) }
            catch (e: Exception) { _error.value = e.localizedMessage ?: "즐겨찾기 저장 실패" }
        }
    }

    /** Set (or change) the unlock password of this device. */
    fun setUnlockPassword(password: String) {
        viewModelScope.launch {
            try { repo.setUnlockPassword(deviceId, password) }
            catch (e: Exception) { _error.value = e.localizedMessage ?: "비밀번호 저장 실패" }
        }
    }

    fun clearError() { _error.value = null }
}
