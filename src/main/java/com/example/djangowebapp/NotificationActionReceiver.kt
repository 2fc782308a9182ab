/*
 * Handles taps on notification action buttons, with onReceive routing each intent by its action
 * string to a handler that cancels a notification, opens MainActivity, or reports a read status.
 * Marking as read cancels the notification and picks an endpoint from the notification_type extra.
 * It then posts a JSON body to every base URL through one shared OkHttp client and broadcasts a
 * NOTIFICATION_ACTION intent so other components can update. Requests are queued asynchronously,
 * so onReceive returns before any reply arrives, and outcomes are only logged.
 */
package com.example.djangowebapp

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

class NotificationActionReceiver : BroadcastReceiver() {
    private val TAG = "NotificationAction"

    companion object {
        /**
         * Each mark-as-read request is sent to every URL here in list order. Calls are enqueued
         * independently, so a failure at one host does not stop the other, and each host gets its
         * own copy of the update.
         */
        private val BASE_URLS = listOf(
            "https://api-primary.example",
            "https://api-secondary.example"
        )
    }

    /**
     * One client per receiver instance serves every request it sends; a call that stalls in
     * connecting, writing or reading for 30 seconds ends in onFailure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "📱 Notification action received: ${intent.action}")
        Log.d(TAG, "🔍 Intent extras: ${intent.extras?.keySet()}")

        // Any action other than these four is only logged; a null action also falls to the else
        // branch.
        when (intent.action) {
            "QUICK_REPLY" -> {
                handleQuickReply(context, intent)
            }
            "DISMISS_NOTIFICATION" -> {
                handleDismissNotification(context, intent)
            }
            "VIEW_DETAILS" -> {
                handleViewDetails(context, intent)
            }
            "MARK_AS_READ" -> {
                handleMarkAsRead(context, intent)
            }
            else -> {
                Log.w(TAG, "⚠️ Unknown notification action: ${intent.action}")
            }
        }
    }

    private fun handleMarkAsRead(context: Context, intent: Intent) {
        val appointmentId = intent.getStringExtra("appointment_id")
        val serviceId = intent.getStringExtra("service_id")
        // -1 is both the default for a missing extra and the marker for "nothing to cancel". The
        // value must match the ID the notification was posted with, or cancel has no effect.
        val notificationId = intent.getIntExtra("notification_id", -1)
        val notificationType = intent.getStringExtra("notification_type")

        Log.d(TAG, "📖 Marking as read - Type: $notificationType, Appointment: $appointmentId, Service: $serviceId, Notification: $notificationId")

        // Dismiss the notification immediately
        if (notificationId != -1) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(notificationId)
            Log.d(TAG, "🗑️ Notification dismissed: $notificationId")
        }

        // Handle different types of notifications
        when (notificationType) {
            "appointment_scheduled", "appointment_reminder" -> {
                // The type decides which ID is required. For example, "nutrition_completed" with a
                // null service_id sends no request, yet the broadcast below still fires.
                if (appointmentId != null) {
                    markAppointmentAsRead(appointmentId)
                }
            }
            "nutrition_schedule", "nutrition_completed", "nutrition_rescheduled" -> {
                if (serviceId != null) {
                    markNutritionServiceAsRead(serviceId)
                }
            }
            "vaccination_rescheduled", "vaccination_completed", "vaccination_schedule" -> {
                if (serviceId != null) {
                    markVaccinationServiceAsRead(serviceId)
                }
            }
            else -> {
                Log.w(TAG, "⚠️ Unknown notification type for mark as read: $notificationType")
            }
        }

        // Broadcast that the notification was marked as read
        val updateIntent = Intent("com.example.djangowebapp.NOTIFICATION_ACTION")
        // This broadcast goes out whether or not a request was made, and before any enqueued
        // request completes. So "marked_as_read" reports the local action, not that a server
        // accepted it; missing IDs are put as null extras.
        updateIntent.putExtra("action", "marked_as_read")
        updateIntent.putExtra("appointment_id", appointmentId)
        updateIntent.putExtra("service_id", serviceId)
        updateIntent.putExtra("notification_type", notificationType)
        context.sendBroadcast(updateIntent)
    }

    private fun handleDismissNotification(context: Context, intent: Intent) {
        val notificationId = intent.getIntExtra("notification_id", -1)
        Log.d(TAG, "❌ Dismissing notification: $notificationId")

        if (notificationId != -1) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(notificationId)
        }
    }

    /**
     * Both parameters are unused; nothing is cancelled or sent for this action.
     */
    private fun handleQuickReply(context: Context, intent: Intent) {
        // Quick reply is only logged
        Log.d(TAG, "💬 Quick reply action")
    }

    private fun handleViewDetails(context: Context, intent: Intent) {
        val notificationType = intent.getStringExtra("notification_type")
        val preschoolerId = intent.getStringExtra("preschooler_id")
        val serviceId = intent.getStringExtra("service_id")
        val appointmentId = intent.getStringExtra("appointment_id")

        Log.d(TAG, "👁️ View details - Type: $notificationType, Preschooler: $preschoolerId")

        // Launch MainActivity with appropriate extras
        val mainIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed because a receiver's context is not an activity. CLEAR_TOP
            // finishes activities above an existing MainActivity in its task, so that instance
            // receives these extras.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("notification_type", notificationType)
            putExtra("preschooler_id", preschoolerId)
            putExtra("service_id", serviceId)
            putExtra("appointment_id", appointmentId)
        }

        // A failed launch is caught and logged so the receiver does not crash.
        try {
            context.startActivity(mainIntent)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to start MainActivity from notification action", e)
        }
    }

    private fun markAppointmentAsRead(appointmentId: String) {
        Log.d(TAG, "📖 Marking appointment as read: $appointmentId")

        // The timestamp is taken once here, so both base URLs receive the same value for one tap.
        val json = JSONObject().apply {
            put("appointment_id", appointmentId)
            put("status", "read")
            put("action", "mark_as_read")
            put("timestamp", System.currentTimeMillis())
        }

        // The same JSONObject is handed to each call; sendToUrl serializes it to a string before
        // enqueueing, so the calls do not share mutable state.
        BASE_URLS.forEach { baseUrl ->
            sendToUrl(baseUrl, "/api/appointment/mark-as-read/", json)
        }
    }

    private fun markNutritionServiceAsRead(serviceId: String) {
        Log.d(TAG, "🍎 Marking nutrition service as read: $serviceId")

        val json = JSONObject().apply {
            put("service_id", serviceId)
            put("status", "read")
            put("action", "mark_as_read")
            put("service_type", "nutrition")
            put("timestamp", System.currentTimeMillis())
        }

        BASE_URLS.forEach { baseUrl ->
            sendToUrl(baseUrl, "/api/nutrition/mark-as-read/", json)
        }
    }

    private fun markVaccinationServiceAsRead(serviceId: String) {
        Log.d(TAG, "💉 Marking vaccination service as read: $serviceId")

        val json = JSONObject().apply {
            put("service_id", serviceId)
            put("status", "read")
            put("action", "mark_as_read")
            put("service_type", "vaccination")
            put("timestamp", System.currentTimeMillis())
        }

        BASE_URLS.forEach { baseUrl ->
            sendToUrl(baseUrl, "/api/vaccination/mark-as-read/", json)
        }
    }

    private fun sendToUrl(baseUrl: String, endpoint: String, json: JSONObject) {
        val fullUrl = "$baseUrl$endpoint"
        Log.d(TAG, "📤 Sending request to: $fullUrl")

        val requestBody = json.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(fullUrl)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "AndroidApp-NotificationAction/1.0")
            .build()

        // enqueue returns at once and the callback runs on an OkHttp worker thread, so nothing
        // here may touch UI.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "❌ Failed to send request to $fullUrl", e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response even if reading the body throws; the body can be read
                // only once, so it is kept in responseBody for both log branches.
                response.use {
                    val responseBody = response.body?.string()
                    if (response.isSuccessful) {
                        Log.d(TAG, "✅ Request successful at $fullUrl: ${response.code}")
                        Log.d(TAG, "📥 Response: $responseBody")
                    } else {
                        Log.w(TAG, "⚠️ Request failed at $fullUrl: ${response.code}")
                        Log.w(TAG, "📥 Error response: $responseBody")
                    }
                }
            }
        })
    }
}
