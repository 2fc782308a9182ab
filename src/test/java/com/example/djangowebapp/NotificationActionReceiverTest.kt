/*
 * Calls NotificationActionReceiver.onReceive directly with action intents and checks what it
 * cancels, posts, broadcasts and starts. The first mark-as-read intent is taken from a real
 * notification's button, posted by MyFirebaseMessagingService. The other intents are built by hand
 * with action.
 */
package com.example.djangowebapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationActionReceiverTest {

    private val context = RuntimeEnvironment.getApplication()
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Every mark-as-read post must reach both of these hosts.
     */
    private val baseHosts = arrayOf("api-primary.example", "api-secondary.example")

    private fun receive(intent: Intent) = NotificationActionReceiver().onReceive(context, intent)

    private fun action(name: String, vararg extras: Pair<String, String>) =
        Intent(name).apply { extras.forEach { putExtra(it.first, it.second) } }

    @Test
    fun markAsReadCancelsPostsAndBroadcasts() {
        // Opened before the service and receiver run, so their posts go through the local proxy.
        LocalHttpsServer().use { server ->
            val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            service.onMessageReceived(RemoteMessage("ppms-server", mapOf(
                "type" to "nutrition_schedule", "service_type" to "Vitamin A", "preschooler_id" to "7", "service_id" to "3"
            )))
            // Index 1 is the second button. The first is View Details.
            val button = shadowOf(notificationManager).allNotifications.single().actions[1]
            assertEquals("Mark as Read", button.title)

            // The intent saved inside the button's PendingIntent is what the system would deliver
            // on a tap.
            receive(shadowOf(button.actionIntent).savedIntent)

            assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
            // The service_id from the message arrives in the JSON as the string "3".
            server.postsTo("/api/nutrition/mark-as-read/", *baseHosts).forEach { json ->
                assertEquals("3", json.getString("service_id"))
            }
            assertTrue(shadowOf(context).broadcastIntents.any { it.action == "com.example.djangowebapp.NOTIFICATION_ACTION" })

            // A nutrition mark-as-read without service_id posts nothing. If it did post, postsTo
            // below would collect those posts first and fail on the path, and anyPost catches any
            // that arrive later.
            receive(action("MARK_AS_READ", "notification_type" to "nutrition_schedule"))
            receive(action("MARK_AS_READ", "notification_type" to "appointment_reminder", "appointment_id" to "9"))
            server.postsTo("/api/appointment/mark-as-read/", *baseHosts)
            assertFalse(server.anyPost())
        }
    }

    @Test
    fun dismissCancelsTheNotification() {
        // Posts id 42 directly, so dismissal is tested without the messaging service.
        notificationManager.notify(42, Notification.Builder(context, "ppms_general_notifications")
            .setSmallIcon(R.drawable.ic_notification).build())

        // notification_id is an int extra, unlike the string extras the other actions use.
        receive(Intent("DISMISS_NOTIFICATION").putExtra("notification_id", 42))

        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun viewDetailsOpensTheNotificationsPage() {
        receive(action("VIEW_DETAILS", "notification_type" to "nutrition_schedule", "preschooler_id" to "7", "service_id" to "3"))

        val started = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // Starting MainActivity with the intent the receiver started shows that the extras survive
        // and open the nutrition page.
        val activity = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        assertEquals(
            "https://primary-host.example/preschooler/7/nutrition/?service_id=3",
            shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        )
    }
}
