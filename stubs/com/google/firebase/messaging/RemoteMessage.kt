// A plain stand-in for Firebase Cloud Messaging's message: who sent it, its data and its
// notification payload.
package com.google.firebase.messaging

class RemoteMessage(
    val from: String?,
    val data: Map<String, String>,
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
