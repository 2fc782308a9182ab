/*
 * Feeds messages straight into MyFirebaseMessagingService and checks the notifications it posts,
 * read through Robolectric's NotificationManager shadow. It also checks that a new token is posted
 * to the service's two hosts. The service is created once per test instance, together with its
 * channels. receive snapshots the posted notifications before each message and returns the one new
 * entry.
 */
package com.example.djangowebapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    private val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun receive(data: Map<String, String>, notification: RemoteMessage.Notification? = null): Notification {
        val shown = shadowOf(notificationManager).allNotifications
        service.onMessageReceived(RemoteMessage("ppms-server", data, notification))
        // Notification does not override equals, so !in compares by identity. A notification that
        // replaces one under the same id therefore still counts as new. single fails if the
        // message posts none or more than one.
        return shadowOf(notificationManager).allNotifications.single { it !in shown }
    }

    /**
     * toString on a missing title gives the text "null" rather than throwing, so a missing field
     * fails the equality check.
     */
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun messagesShowOnTheChannelWithTheLookAndButtonsOfTheirType() {
        // Creating the service is enough to register these three channels.
        assertEquals(
            setOf("ppms_nutrition_notifications", "ppms_vaccination_notifications", "ppms_general_notifications"),
            notificationManager.notificationChannels.map { it.id }.toSet()
        )

        val vitaminA = mapOf(
            "type" to "nutrition_schedule", "service_type" to "Vitamin A", "preschooler_name" to "Ana",
            "preschooler_id" to "7", "service_id" to "3", "dose_number" to "1", "total_doses" to "2",
            "scheduled_date" to "2026-12-20"
        )
        val nutrition = receive(vitaminA)
        assertEquals("ppms_nutrition_notifications", nutrition.channelId)
        assertEquals("🍎 Nutrition Service Scheduled", nutrition.title)
        // The text joins service type, dose number over total doses, the child's name and the
        // scheduled date from the data map.
        assertEquals("Vitamin A (Dose 1/2) scheduled for Ana on 2026-12-20", nutrition.text)
        assertEquals(0xFF4CAF50.toInt(), nutrition.color)
        assertEquals(listOf("View Details", "Mark as Read"), nutrition.actions.map { it.title.toString() })

        val vaccination = receive(mapOf("type" to "vaccination_completed", "vaccine_name" to "BCG", "preschooler_name" to "Ana"))
        assertEquals("ppms_vaccination_notifications", vaccination.channelId)
        assertEquals("BCG Vaccination completed for Ana", vaccination.text)
        // Vaccination notifications carry no buttons, so actions is null rather than an empty
        // array.
        assertNull(vaccination.actions)
        // Tapping opens an intent with notification_type, the extra MainActivity reads to choose
        // its page.
        assertEquals("nutrition_schedule", shadowOf(nutrition.contentIntent).savedIntent.getStringExtra("notification_type"))

        val general = receive(mapOf("title" to "From data"), RemoteMessage.Notification("Clinic closed", "Closed on Monday"))
        assertEquals("ppms_general_notifications", general.channelId)
        // Title and body from the notification payload win over a title in the data map.
        assertEquals("Clinic closed" to "Closed on Monday", general.title to general.text)
        val bare = receive(emptyMap())
        assertEquals("PPMS Notification" to "You have a new notification", bare.title to bare.text)

        val count = shadowOf(notificationManager).allNotifications.size
        // A message that differs only in scheduled_date replaces the earlier notification instead
        // of adding one, so the count is unchanged.
        val moved = receive(vitaminA + ("scheduled_date" to "2026-12-27"))
        assertEquals(count, shadowOf(notificationManager).allNotifications.size)
        assertEquals("Vitamin A (Dose 1/2) scheduled for Ana on 2026-12-27", moved.text)
    }

    @Test
    fun newTokenIsPostedToBothFcmUrls() {
        LocalHttpsServer().use { server ->
            service.onNewToken("new-token")

            // The service posts to its own pair of hosts, which differ from the activity's.
            server.postsTo("/api/save-fcm-token/", "api-one.example", "api-two.example").forEach { json ->
                assertEquals("new-token", json.getString("token"))
            }
        }
    }
}
