package com.example.djangowebapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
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

/**
 * Shows push messages on channels chosen by the "type" data field and registers each new FCM token
 * with every URL in FCM_URLS.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val TAG = "FCM_Service"

    // Server endpoints the token is registered with
    companion object {
        /**
         * Every refreshed token is posted to each of these URLs in turn, and each request succeeds
         * or fails on its own.
         */
        private val FCM_URLS = listOf(
            "https://api-one.example/api/save-fcm-token/",
            "https://api-two.example/api/save-fcm-token/"
        )
    }

    // Enhanced notification channel IDs for different services
    private val VACCINATION_CHANNEL_ID = "ppms_vaccination_notifications"
    private val NUTRITION_CHANNEL_ID = "ppms_nutrition_notifications"
    private val GENERAL_CHANNEL_ID = "ppms_general_notifications"

    override fun onCreate() {
        super.onCreate()
        // Channels are created before any message is handled, so every channel ID used by the
        // builder exists on Android 8.0 and later. Re-creating an existing channel does not reset
        // the importance or sound the user has changed.
        createNotificationChannels()
        Log.d(TAG, "🔥 Enhanced Firebase Messaging Service created with nutrition support")
    }

    /**
     * Routes an incoming FCM message to the handler for its type
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "🔔 Notification received from: ${remoteMessage.from}")
        Log.d(TAG, "📱 Message data: ${remoteMessage.data}")
        Log.d(TAG, "📝 Notification: ${remoteMessage.notification?.body}")

        // A message with no "type" key is routed to the general handler.
        val notificationType = remoteMessage.data["type"] ?: "general"
        Log.d(TAG, "🏷️ Notification type: $notificationType")

        // Only these six exact strings get the specialised handlers. Any other value, such as a
        // different "nutrition_" suffix, falls through to the general notification.
        when (notificationType) {
            // Nutrition notifications - ALL TYPES
            "nutrition_schedule", "nutrition_rescheduled", "nutrition_completed" -> {
                handleNutritionNotification(remoteMessage)
            }
            // Vaccination notifications - ALL TYPES
            "vaccination_schedule", "vaccination_rescheduled", "vaccination_completed" -> {
                handleVaccinationNotification(remoteMessage)
            }
            // All other notifications
            else -> {
                handleGeneralNotification(remoteMessage)
            }
        }
    }

    /**
     * Handle nutrition-specific notifications
     * Vitamin A services use 🍎, other services use 💊
     */
    private fun handleNutritionNotification(remoteMessage: RemoteMessage) {
        val serviceType = remoteMessage.data["service_type"] ?: "Nutrition Service"  // e.g., "Vitamin A", "Deworming"
        val preschoolerName = remoteMessage.data["preschooler_name"] ?: "your child"
        val type = remoteMessage.data["type"] ?: ""
        val doseNumber = remoteMessage.data["dose_number"] ?: ""
        val totalDoses = remoteMessage.data["total_doses"] ?: ""
        val scheduledDate = remoteMessage.data["scheduled_date"] ?: ""

        Log.d(TAG, "🍎 Handling nutrition notification: $serviceType for $preschoolerName")

        // Generate appropriate title and body, with an icon depending on the service
        val (title, body, logoIcon) = when (type) {
            "nutrition_schedule" -> {
                // The match ignores case and works on substrings, so "vitamin a supplement" also
                // gets the 🍎 icon.
                val icon = if (serviceType.contains("Vitamin A", ignoreCase = true)) "🍎" else "💊"
                Triple(
                    "$icon Nutrition Service Scheduled",
                    "$serviceType (Dose $doseNumber/$totalDoses) scheduled for $preschoolerName on $scheduledDate",
                    icon
                )
            }
            "nutrition_rescheduled" -> {
                val icon = if (serviceType.contains("Vitamin A", ignoreCase = true)) "📅🍎" else "📅💊"
                // If the message has no new_date, the body repeats the original scheduled_date.
                val newDate = remoteMessage.data["new_date"] ?: scheduledDate
                Triple(
                    "$icon Nutrition Service Rescheduled",
                    "$serviceType for $preschoolerName moved to $newDate",
                    icon
                )
            }
            "nutrition_completed" -> {
                val icon = if (serviceType.contains("Vitamin A", ignoreCase = true)) "✅🍎" else "✅💊"
                // The dose text is shown only when both dose fields are present. The leading space
                // separates it from serviceType in the body below.
                val dosageInfo = if (doseNumber.isNotEmpty() && totalDoses.isNotEmpty()) {
                    " Dose $doseNumber/$totalDoses completed"
                } else {
                    " Service completed"
                }
                Triple(
                    "$icon Nutrition Service Complete",
                    "$serviceType$dosageInfo for $preschoolerName",
                    icon
                )
            }
            else -> {
                Triple(
                    "🍎 Nutrition Service Update",
                    "$serviceType update for $preschoolerName",
                    "🍎"
                )
            }
        }

        // The raw type string is passed on because it decides the colour, the action buttons and
        // the notification ID.
        sendEnhancedNotification(title, body, NUTRITION_CHANNEL_ID, remoteMessage.data, type)
    }

    /**
     * Handle vaccination-specific notifications
     */
    private fun handleVaccinationNotification(remoteMessage: RemoteMessage) {
        val vaccineName = remoteMessage.data["vaccine_name"] ?: "Vaccination"
        val preschoolerName = remoteMessage.data["preschooler_name"] ?: "your child"
        val type = remoteMessage.data["type"] ?: ""
        val doseNumber = remoteMessage.data["dose_number"] ?: ""
        val totalDoses = remoteMessage.data["total_doses"] ?: ""
        val scheduledDate = remoteMessage.data["scheduled_date"] ?: ""

        Log.d(TAG, "💉 Handling vaccination notification: $vaccineName for $preschoolerName")

        // Generate appropriate title and body based on type
        val (title, body) = when (type) {
            "vaccination_schedule" -> {
                Pair(
                    "💉 Vaccination Scheduled",
                    "$vaccineName (Dose $doseNumber/$totalDoses) scheduled for $preschoolerName on $scheduledDate"
                )
            }
            "vaccination_rescheduled" -> {
                val newDate = remoteMessage.data["new_date"] ?: scheduledDate
                Pair(
                    "📅💉 Vaccination Rescheduled",
                    "$vaccineName for $preschoolerName moved to $newDate"
                )
            }
            "vaccination_completed" -> {
                // There is no leading space here because the body template below already puts one
                // after vaccineName.
                val dosageInfo = if (doseNumber.isNotEmpty() && totalDoses.isNotEmpty()) {
                    "Dose $doseNumber/$totalDoses completed"
                } else {
                    "Vaccination completed"
                }
                Pair(
                    "✅💉 Vaccination Complete",
                    "$vaccineName $dosageInfo for $preschoolerName"
                )
            }
            else -> {
                Pair(
                    "💉 Vaccination Update",
                    "$vaccineName update for $preschoolerName"
                )
            }
        }

        sendEnhancedNotification(title, body, VACCINATION_CHANNEL_ID, remoteMessage.data, type)
    }

    /**
     * Handle general notifications (fallback)
     */
    private fun handleGeneralNotification(remoteMessage: RemoteMessage) {
        // The notification payload is checked first. The data keys are used only when that payload
        // or its field is missing.
        val title = remoteMessage.notification?.title
            ?: remoteMessage.data["title"]
            ?: "PPMS Notification"

        val body = remoteMessage.notification?.body
            ?: remoteMessage.data["body"]
            ?: "You have a new notification"

        Log.d(TAG, "📢 Handling general notification: $title")
        // The literal "general" is passed here, so general notifications never get action buttons
        // and always get the purple colour.
        sendEnhancedNotification(title, body, GENERAL_CHANNEL_ID, remoteMessage.data, "general")
    }

    /**
     * Called when FCM token is refreshed
     * This sends the token to the server
     */
    override fun onNewToken(token: String) {
        // Only the first 20 characters of the token are logged.
        Log.d(TAG, "🔥 New FCM token generated: ${token.take(20)}...")
        sendTokenToServer(token)
    }

    /**
     * Create notification channels for different types of notifications
     * This is required for Android 8.0 and above
     */
    private fun createNotificationChannels() {
        // Create channels only on Android 8.0+ devices
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // High priority channel for nutrition notifications
            val nutritionChannel = NotificationChannel(
                NUTRITION_CHANNEL_ID,
                "Nutrition Services",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for nutrition services like Vitamin A and Deworming"
                enableVibration(true)
                enableLights(true)
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
            }

            // High priority channel for vaccination notifications
            val vaccinationChannel = NotificationChannel(
                VACCINATION_CHANNEL_ID,
                "Vaccinations",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for vaccination schedules and reminders"
                enableVibration(true)
                enableLights(true)
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
            }

            // Default priority channel for general notifications
            val generalChannel = NotificationChannel(
                GENERAL_CHANNEL_ID,
                "General Notifications",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "General PPMS notifications"
                enableVibration(true)
            }

            // Register all channels with the system
            notificationManager.createNotificationChannels(listOf(nutritionChannel, vaccinationChannel, generalChannel))
            Log.d(TAG, "✅ All notification channels created")
        }
    }

    /**
     * Send notification with the app logo
     * This creates a notification with enhanced features and the logo
     */
    private fun sendEnhancedNotification(
        title: String,
        body: String,
        channelId: String,
        data: Map<String, String>,
        notificationType: String
    ) {
        Log.d(TAG, "🔔 Creating enhanced notification with custom app icon: $title - $body")

        // Create intent that opens MainActivity with the notification data
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP and SINGLE_TOP reuse an existing MainActivity instead of stacking a new
            // one. When it is already on top, the intent is delivered through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

            // Add notification data as extras
            putExtra("notification_type", notificationType)
            // Data extras are added after notification_type, so a data key with that name replaces
            // the value set above.
            data.forEach { (key, value) ->
                putExtra(key, value)
            }
        }

        // Create pending intent with IMMUTABLE flag
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // The request code is the notification ID, so each notification keeps its own extras and
        // only one that replaces it (same ID) updates them through FLAG_UPDATE_CURRENT.
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            generateNotificationId(notificationType, data),
            intent,
            pendingIntentFlags
        )

        // Get default notification sound
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Look up app_icon; the bitmap is not used by the builder below
        val largeIconBitmap = try {
            // Load app_icon.png from drawable resources
            val resourceId = resources.getIdentifier("app_icon", "drawable", packageName)
            if (resourceId != 0) {
                Log.d(TAG, "✅ Using app_icon.png from drawable")
                BitmapFactory.decodeResource(resources, resourceId)
            } else {
                // Try mipmap folder
                val mipmapId = resources.getIdentifier("app_icon", "mipmap", packageName)
                if (mipmapId != 0) {
                    Log.d(TAG, "✅ Using app_icon from mipmap")
                    BitmapFactory.decodeResource(resources, mipmapId)
                } else {
                    // Fallback to launcher icon
                    Log.w(TAG, "⚠️ app_icon not found, using launcher icon as fallback")
                    BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error loading app icon, using launcher icon", e)
            BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        }

        // Determine which small icon would be used (the builder below sets its own)
        // Small icons MUST be white with transparent background for Android 5.0+
        val smallIconResource = try {
            // Try to use a custom white notification icon if available
            val customSmallIcon = resources.getIdentifier("ic_notification", "drawable", packageName)
            if (customSmallIcon != 0) {
                Log.d(TAG, "✅ Using custom small icon: ic_notification")
                customSmallIcon
            } else {
                // If no custom icon, try to use app icon (may not display correctly on Android 5.0+)
                val appIconWhite = resources.getIdentifier("app_icon_white", "drawable", packageName)
                if (appIconWhite != 0) {
                    Log.d(TAG, "✅ Using app_icon_white as small icon")
                    appIconWhite
                } else {
                    // Fallback: use the app icon but note it may show as a square
                    val appIconSmall = resources.getIdentifier("app_icon", "drawable", packageName)
                    if (appIconSmall != 0) {
                        Log.d(TAG, "⚠️ Using app_icon as small icon (may not display correctly)")
                        appIconSmall
                    } else {
                        // Last resort: use launcher icon
                        Log.d(TAG, "⚠️ Using launcher icon as small icon fallback")
                        R.mipmap.ic_launcher
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error loading small icon, using launcher icon", e)
            R.mipmap.ic_launcher
        }

        // Build enhanced notification with custom app icon
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.app_icon))
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVibrate(longArrayOf(0, 1000, 500, 1000))    // Custom vibration pattern
            .setStyle(NotificationCompat.BigTextStyle().bigText(body)) // Expandable text
            .setColor(getNotificationColor(notificationType))  // Color depends on notification type
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setSubText("PPMS Health Services")
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)

        // Add action buttons if it's a nutrition or vaccination schedule notification
        if (notificationType == "nutrition_schedule" || notificationType == "vaccination_schedule") {
            // The distinct request code keeps this PendingIntent separate from the content intent
            // above. toInt() keeps only the low 32 bits of the millisecond clock, so the value can
            // be negative.
            val viewIntent = PendingIntent.getActivity(
                this,
                (System.currentTimeMillis() + 1).toInt(),  // Different code to prevent overwrite
                intent,
                pendingIntentFlags
            )
            notificationBuilder.addAction(
                R.mipmap.ic_launcher,
                "View Details",
                viewIntent
            )

            // Add "Mark as Read" action
            val markAsReadIntent = Intent(this, NotificationActionReceiver::class.java).apply {
                action = "MARK_AS_READ"
                putExtra("notification_type", notificationType)
                // If the message has no service_id, this extra is null.
                putExtra("service_id", data["service_id"])
                // This is the same ID passed to notify() below, because both are computed from the
                // same type and data.
                putExtra("notification_id", generateNotificationId(notificationType, data))
            }
            // The +2 offset keeps this request code different from the View Details one created in
            // the same call.
            val markAsReadPendingIntent = PendingIntent.getBroadcast(
                this,
                (System.currentTimeMillis() + 2).toInt(), // Another different code
                markAsReadIntent,
                pendingIntentFlags
            )
            notificationBuilder.addAction(
                R.mipmap.ic_launcher,
                "Mark as Read",
                markAsReadPendingIntent
            )
        }

        // Display the enhanced notification
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        try {
            // The ID is deterministic, so a later message with the same type, preschooler and
            // service replaces the earlier notification. For example,
            // "nutrition_schedule-12-Vitamin A".hashCode() is the same every time. A general
            // message without those keys always hashes "general-0-", so each one replaces the
            // last.
            val notificationId = generateNotificationId(notificationType, data)
            // On Android 8.0 and later, the channel's importance, sound and vibration govern. The
            // builder's priority, sound and vibration pattern apply only on older versions.
            notificationManager.notify(notificationId, notificationBuilder.build())

            Log.d(TAG, "✅ Enhanced notification with custom app icon displayed successfully with ID: $notificationId")
            Log.d(TAG, "📊 Notification details:")
            Log.d(TAG, "   Channel: $channelId")
            Log.d(TAG, "   Type: $notificationType")
            Log.d(TAG, "   Data keys: ${data.keys}")
            Log.d(TAG, "   Large icon: Custom app icon loaded")

        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to display enhanced notification", e)
        }
    }

    /**
     * Get notification color based on type
     */
    private fun getNotificationColor(notificationType: String): Int {
        return when {
            // These are opaque ARGB values. The literals exceed Int.MAX_VALUE and so are Long,
            // which is why toInt() is needed. "nutrition" is checked before "vaccination".
            notificationType.contains("nutrition") -> 0xFF4CAF50.toInt() // Green for nutrition
            notificationType.contains("vaccination") -> 0xFF2196F3.toInt() // Blue for vaccination
            else -> 0xFF9C27B0.toInt() // Purple for general
        }
    }

    /**
     * Derive a notification ID from type, preschooler and service
     */
    private fun generateNotificationId(notificationType: String, data: Map<String, String>): Int {
        // Messages without preschooler_id all share "0" in the ID string.
        val preschoolerId = data["preschooler_id"] ?: "0"
        // service_type wins over vaccine_name when both are present.
        val serviceType = data["service_type"] ?: data["vaccine_name"] ?: ""

        return "$notificationType-$preschoolerId-$serviceType".hashCode()
    }

    /**
     * Sends the FCM token to every server endpoint
     * Uses OkHttp for the HTTP requests
     */
    private fun sendTokenToServer(token: String) {
        Log.d(TAG, "📤 Sending enhanced FCM token to server: ${token.take(20)}...")

        // Send to each URL
        for (url in FCM_URLS) {
            // enqueue() returns at once, so the requests to both URLs run at the same time.
            sendToUrl(token, url)
        }
    }

    private fun sendToUrl(token: String, url: String) {
        // Each request builds its own client with 30-second connect, write and read timeouts.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // Create enhanced JSON payload with nutrition support
        val json = JSONObject().apply {
            put("token", token)
            put("device_type", "android")
            // This is milliseconds since the Unix epoch, taken when the request is built.
            put("timestamp", System.currentTimeMillis())
            put("supports_nutrition_notifications", true)
            put("supports_vaccination_notifications", true)
            put("app_version", "1.0_nutrition_enhanced")
            put("app_name", "PPMS Health Services")
            put("logo_version", "1.0")
        }

        val requestBody = json.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "AndroidApp-NutritionEnhanced/1.0")
            .build()

        // The callbacks run on an OkHttp worker thread. A failure is only logged, and the token is
        // not resent from here.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "❌ Failed to send enhanced FCM token to $url", e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use() closes the response even if reading the body throws. The body can be read
                // only once, so it is stored before logging.
                response.use {
                    val responseBody = it.body?.string()
                    if (it.isSuccessful) {
                        Log.d(TAG, "✅ Enhanced FCM token sent successfully to $url: ${it.code}")
                        Log.d(TAG, "📥 Server response: $responseBody")
                    } else {
                        Log.e(TAG, "❌ Server rejected enhanced FCM token at $url: ${it.code}")
                        Log.e(TAG, "📥 Error response: $responseBody")

                        // Log more details for debugging
                        Log.d(TAG, "🔍 Request details:")
                        Log.d(TAG, "   URL: $url")
                        Log.d(TAG, "   Token (first 20 chars): ${token.take(20)}")
                    }
                }
            }
        })
    }

    /**
     * Called when pending messages were deleted on the server
     */
    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Log.d(TAG, "⚠️ FCM messages were deleted (too many pending)")
    }

    /**
     * Called when an upstream message was sent to FCM
     */
    override fun onMessageSent(msgId: String) {
        super.onMessageSent(msgId)
        Log.d(TAG, "✅ FCM message sent: $msgId")
    }

    /**
     * Called when an error occurs sending messages to FCM
     */
    override fun onSendError(msgId: String, exception: Exception) {
        super.onSendError(msgId, exception)
        Log.e(TAG, "❌ FCM send error for message $msgId", exception)
    }
}
