/*
 * The parent's sign-in form. Email and password live in rememberSaveable state, so typed text
 * survives recreation. Both buttons pass the raw fields to AuthViewModel, and the screen redraws
 * from the state flow that the view model updates. An error string appears under the fields, a
 * spinner shows while loading is true, and both buttons stay disabled until loading ends. The
 * field labels "이메일" and "비밀번호" and the button texts are how the tests type and click, so they
 * must stay in step with the tests.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** 보호자 로그인 / 회원가입. 입력 검사는 AuthViewModel이 한다. */
@Composable
fun SignInScreen(vm: AuthViewModel) {
    val state by vm.state.collectAsStateWithLifecycle()
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("보호자 로그인", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = email, onValueChange = { email = it }, label = { Text("이메일") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth(),
        )
        // PasswordVisualTransformation only masks what is drawn; the value sent to signIn or
        // signUp is the plain text.
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("비밀번호") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth(),
        )
        // Any non-null error is shown as it is; tapping login with empty fields makes it read
        // "이메일과 6자 이상 비밀번호를 입력하세요".
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.loading) CircularProgressIndicator()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both actions are off while a request is loading, so a second tap cannot start
            // another one until the first ends.
            Button(onClick = { vm.signIn(email, password) }, enabled = !state.loading) { Text("로그인") }
            OutlinedButton(onClick = { vm.signUp(email, password) }, enabled = !state.loading) { Text("회원가입") }
        }
    }
}
