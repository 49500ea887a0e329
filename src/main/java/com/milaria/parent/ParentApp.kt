/*
 * Initializes Firebase when the application process starts and stores whether it succeeded in a
 * flag other code can read.
 */
package com.milaria.parent

import android.app.Application
import com.google.firebase.FirebaseApp

class ParentApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 初始化 Firebase，并记录是否成功。
        firebaseReady = FirebaseApp.initializeApp(this) != null
    }

    companion object {
        /** Firebase 是否初始化成功 */
        var firebaseReady: Boolean = false
            /**
             * The flag stays false until onCreate runs.
             */
            private set
    }
}
