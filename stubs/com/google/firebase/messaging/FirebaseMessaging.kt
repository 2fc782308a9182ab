// A plain stand-in for Firebase Cloud Messaging's client, which needs Google Play services and
// Google's servers. Its token belongs to this install: made once and kept in the app's own storage.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {

    val token: Task<String>
        get() {
            val preferences = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
            val token = preferences.getString("token", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging {
            val app = checkNotNull(FirebaseApp.instance) { "Default FirebaseApp is not initialized" }
            return FirebaseMessaging(app.applicationContext)
        }
    }
}
