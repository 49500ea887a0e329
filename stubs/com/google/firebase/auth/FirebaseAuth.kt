// Stand-in for Firebase Auth (no reachable registry serves firebase-auth): accounts live in memory.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    fun interface AuthStateListener { fun onAuthStateChanged(auth: FirebaseAuth) }

    private val accounts = HashMap<String, Pair<String, FirebaseUser>>()
    private val listeners = mutableListOf<AuthStateListener>()
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun addAuthStateListener(l: AuthStateListener) {
        synchronized(this) { listeners += l }
        l.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(l: AuthStateListener) {
        synchronized(this) { listeners -= l }
    }

    /**
     * Unlike Firebase Auth, which rejects malformed e-mails and passwords under six characters,
     * this accepts any string and returns an already completed task.
     */
    fun createUserWithEmailAndPassword(email: String, password: String) = signIn {
        val user = FirebaseUser(UUID.randomUUID().toString())
        if (accounts.putIfAbsent(email.lowercase(), password to user) != null) error("An account with this e-mail already exists.")
        user
    }

    fun signInWithEmailAndPassword(email: String, password: String) = signIn {
        val (pw, user) = accounts[email.lowercase()] ?: error("No account with this e-mail.")
        if (pw != password) error("Wrong password.")
        user
    }

    fun signOut() = changed(null)

    private fun signIn(find: () -> FirebaseUser): Task<AuthResult> = try {
        val user = synchronized(this, find)
        changed(user)
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun changed(user: FirebaseUser?) {
        currentUser = user
        synchronized(this) { listeners.toList() }.forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()
        fun getInstance() = instance
    }
}
