/*
 * Exposes Firebase email/password authentication as one StateFlow of AuthUiState. The state starts
 * from the current user, and an auth-state listener added in init and removed in onCleared keeps
 * signedIn in step. signIn and signUp both go through run, which validates input, then sets
 * loading and records any failure around the Firebase call.
 */
package com.milaria.parent.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class AuthViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()

    /**
     * Seeded from currentUser so a restored session reads as signed in before the listener first
     * fires.
     */
    private val _state = MutableStateFlow(AuthUiState(signedIn = auth.currentUser != null))
    val state: StateFlow<AuthUiState> = _state

    // Fires on every sign-in and sign-out, clearing loading and any error even before the
    // launching coroutine's finally runs. Removed in onCleared.
    private val listener = FirebaseAuth.AuthStateListener { a ->
        _state.value = _state.value.copy(signedIn = a.currentUser != null, loading = false, error = null)
    }

    init {
        auth.addAuthStateListener(listener)
    }

    override fun onCleared() {
        auth.removeAuthStateListener(listener)
    }

    fun signIn(email: String, password: String) = run(email, password) {
        auth.signInWithEmailAndPassword(email, password).await()
    }

    fun signUp(email: String, password: String) = run(email, password) {
        auth.createUserWithEmailAndPassword(email, password).await()
    }

    // Requires a non-blank email and a password of at least 6 characters before calling Firebase.
    private fun run(email: String, password: String, block: suspend () -> Any) {
        // For example, a 5-character password stops here with an error and launches nothing;
        // loading is left unchanged.
        if (email.isBlank() || password.length < 6) {
            _state.value = _state.value.copy(error = "이메일과 6자 이상 비밀번호를 입력하세요")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                block()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.localizedMessage ?: "인증 실패")
            } finally {
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    /**
     * Only signs out; the listener then sets signedIn to false.
     */
    fun signOut() = auth.signOut()
}
