/*
 * Chooses which screen the activity shows. Sign-in state comes from AuthViewModel, and the id of
 * an open device is kept with rememberSaveable, so it outlives activity recreation. Signed out
 * always means the sign-in screen. Signed in with an open id means that device's detail, whose
 * back button and system back both clear the id. Otherwise the device list shows, and tapping a
 * card stores its id.
 */
package com.milaria.parent.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.auth.FirebaseAuth

/** 앱 시작점: 로그인 전이면 로그인 화면, 로그인 후에는 기기 목록과 기기 상세. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MilaRiaParentTheme {
                val authVm: AuthViewModel = viewModel()
                val auth by authVm.state.collectAsStateWithLifecycle()
                // rememberSaveable writes this id into saved instance state, so a rotation keeps
                // the same device open.
                var openDeviceId by rememberSaveable { mutableStateOf<String?>(null) }
                val deviceId = openDeviceId
                // Sign-in is checked first, so the sign-in screen wins while signed out even if an
                // id is still saved.
                when {
                    !auth.signedIn -> SignInScreen(authVm)
                    deviceId != null -> {
                        // Registered only while the detail is shown, so system back closes the
                        // detail instead of leaving the activity.
                        BackHandler { openDeviceId = null }
                        // Keying viewModel by the device id gives each device its own
                        // DeviceDetailViewModel, built by the factory lambda with that id.
                        DeviceDetailScreen(viewModel(key = deviceId) { DeviceDetailViewModel(deviceId) }, onBack = { openDeviceId = null })
                    }
                    // Keyed by the signed-in parent, so after a sign-out another parent gets a fresh
                    // query of their own devices.
                    else -> DeviceListScreen(
                        viewModel(key = FirebaseAuth.getInstance().currentUser?.uid),
                        onSignOut = { authVm.signOut() },
                        onDeviceClick = { openDeviceId = it },
                    )
                }
            }
        }
    }
}
