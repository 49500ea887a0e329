/*
 * Immutable snapshot of sign-in status, pending request and last error.
 */
package com.milaria.parent.ui

data class AuthUiState(
    val signedIn: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
)
