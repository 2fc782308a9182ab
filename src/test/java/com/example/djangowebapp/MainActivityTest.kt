/*
 * Drives MainActivity under Robolectric and checks from outside what it loads, posts, injects and
 * hands back to the page. Most tests build the activity through start and then read results off
 * Robolectric shadows: the WebView's last loaded URL, evaluated script, chrome client and download
 * listener, plus the activity's started intents, requested permissions, toasts and queued
 * downloads. Tests that post over the network open a LocalHttpsServer before the activity starts,
 * so the client it builds goes through that server's proxy and trusts its certificate. One test
 * runs the injected script in a separate node process against a small fake page.
 */
package com.example.djangowebapp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup runs create, start, postCreate, resume and visible, so the activity is on screen with
     * its WebView configured. A null intent gives a plain launch.
     */
    private fun start(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun webViewOf(activity: Activity) = activity.findViewById<WebView>(R.id.webview)

    /**
     * Builds an intent with notification_type and each pair as a string extra. This is the shape
     * the activity reads to choose which page to open.
     */
    private fun notification(type: String, vararg extras: Pair<String, String>) =
        Intent().putExtra("notification_type", type).apply { extras.forEach { putExtra(it.first, it.second) } }

    @Test
    fun launchLoadsHomePageAsTheApp() {
        val webView = webViewOf(start().get())

        assertEquals("https://primary-host.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The leading space means the suffix is appended to the WebView's own user agent string
        // rather than replacing it.
        assertTrue(webView.settings.userAgentString.endsWith(" PPMSApp"))
    }

    @Test
    fun notificationIntentsOpenThePageOfTheirType() {
        val base = "https://primary-host.example"
        // Ids from the extras go into the path and query. A type with no ids maps to a fixed path.
        // An announcement whose target_url is on another host falls back to the announcements
        // list, while one on the primary host is loaded as given. An unknown type goes to the
        // dashboard.
        val cases = mapOf(
            notification("nutrition_schedule", "preschooler_id" to "7", "service_id" to "3")
                to "$base/preschooler/7/nutrition/?service_id=3",
            notification("vaccination_completed", "preschooler_id" to "7") to "$base/preschooler/7/vaccination/",
            notification("deworming_schedule") to "$base/deworming/",
            notification("appointment_reminder", "preschooler_id" to "7", "appointment_id" to "9")
                to "$base/preschooler/7/appointments/?appointment_id=9",
            notification("general_announcement", "target_url" to "https://elsewhere.example/news")
                to "$base/announcements/",
            notification("general_announcement", "target_url" to "$base/announcements/4/") to "$base/announcements/4/",
            notification("something_new") to "$base/dashboard/"
        )
        // Each case starts a fresh activity, so the URL comes from the launch intent alone.
        cases.forEach { (intent, url) -> assertEquals(url, shadowOf(webViewOf(start(intent).get())).lastLoadedUrl) }

        val running = start()
        // An intent delivered to an activity that is already running must also navigate, not only
        // the launch intent.
        running.newIntent(notification("vaccination_schedule"))
        assertEquals("$base/vaccination/", shadowOf(webViewOf(running.get())).lastLoadedUrl)
    }

    @Test
    fun startPostsTheTokenToBothBaseUrls() {
        // The server must exist before start(), or the activity's client would be built without
        // its proxy and trust store.
        LocalHttpsServer().use { server ->
            start()
            // The token is kept in the firebase_messaging shared preferences, so this read returns
            // the same value the activity posted.
            val token = FirebaseMessaging.getInstance().token.result

            // postsTo takes one post per host in any order. It fails if a wait of ten seconds
            // passes with a host still missing.
            server.postsTo("/api/save-fcm-token/", "primary-host.example", "backup-host.example").forEach { json ->
                assertEquals(token, json.getString("token"))
                assertEquals("android", json.getString("device_type"))
            }
        }
    }

    @Test
    fun aSecondAfterAPageLoadsTheTokenIsInjected() {
        // Built step by step instead of with setup, leaving out postCreate and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().visible().get()
        val webView = webViewOf(activity)
        val shadowWebView = shadowOf(webView)

        // Calls the client's onPageFinished directly, standing in for a finished page load.
        shadowWebView.webViewClient.onPageFinished(webView, "https://primary-host.example/")
        // After 999 ms nothing has been evaluated, and one more millisecond (1000 in total) runs
        // the script. This pins the injection delay to exactly one second after the page finishes.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS)
        assertNull(shadowWebView.lastEvaluatedJavascript)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        val script = shadowWebView.lastEvaluatedJavascript
        // The token must appear inside single quotes, as a JavaScript string literal.
        assertTrue(script.contains("'${FirebaseMessaging.getInstance().token.result}'"))

        val dashboard = "https://primary-host.example/dashboard/"
        // On the dashboard with the parent-user body class, a single address in the text is
        // posted. Two addresses give nothing, and a page under /bhw/ with no body class gives
        // nothing.
        assertEquals("me@home.example", emailsRegisteredBy(script, dashboard, "parent-user", "Signed in as me@home.example"))
        assertEquals("", emailsRegisteredBy(script, dashboard, "parent-user", "Contacts: a@x.example b@y.example"))
        assertEquals("", emailsRegisteredBy(script, "https://primary-host.example/bhw/dashboard/", "", "Nurse: n@clinic.example"))
    }

    /** Runs the injected script in node on a signed-in page with one body class and this text. */
    private fun emailsRegisteredBy(script: String, url: String, bodyClass: String, text: String): String {
        // Console output is silenced, so stdout carries only what fetch writes: the email of the
        // posted body, or nothing. Only .logout-btn matches, which makes the page look signed in.
        // url, bodyClass and text sit inside single-quoted literals, so they must not contain a
        // single quote.
        val page = """
            console.log = console.warn = console.error = () => {};
            const store = () => { const m = {}; return { getItem: k => m[k] ?? null, setItem: (k, v) => { m[k] = v; } }; };
            var sessionStorage = store(), localStorage = store();
            var window = { location: { href: '$url' } };
            var document = {
                querySelector: s => s === '.logout-btn' ? {} : null,
                querySelectorAll: s => [],
                body: { classList: { contains: c => c === '$bodyClass' }, innerText: '$text' }
            };
            var fetch = (u, o) => { process.stdout.write(JSON.parse(o.body).email); return Promise.resolve({ json: () => ({}) }); };
        """
        // Needs node on the PATH. readText blocks until the process closes stdout, and stderr is
        // not read.
        return ProcessBuilder("node", "-e", page + script).start().inputStream.bufferedReader().readText()
    }

    @Test
    fun fileChooserHandsThePickedFileThePhotoOrNothingToThePage() {
        val activity = start().get()
        val webView = webViewOf(activity)

        // received starts as a non-null array. That way assertNull proves the callback ran with
        // null, rather than never running at all.
        fun choose(resultCode: Int, data: Intent?, takePhoto: Boolean = false): Array<Uri>? {
            var received: Array<Uri>? = arrayOf(Uri.EMPTY)
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { received = it }, null))
            // The chooser is the intent started for a result. Its first initial intent is the
            // camera capture, whose EXTRA_OUTPUT is the URI the photo would be written to.
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
            val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            if (takePhoto) File(activity.getExternalFilesDir(null), photo.lastPathSegment!!).writeBytes(byteArrayOf(1))
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            return received
        }

        val picked = Uri.parse("content://media/external/images/media/5")
        // A picked URI comes back as is. A cancel gives null, and OK with neither data nor photo
        // also gives null.
        assertArrayEquals(arrayOf(picked), choose(Activity.RESULT_OK, Intent().setData(picked)))
        assertNull(choose(Activity.RESULT_CANCELED, null))
        assertNull(choose(Activity.RESULT_OK, null))
        val photo = choose(Activity.RESULT_OK, null, takePhoto = true)!!.single()
        // The photo is handed out through the app's file provider authority, not as a file path.
        assertEquals("com.example.djangowebapp.fileprovider", photo.authority)
    }

    @Test
    fun downloadIsQueuedUnderItsFileNameWithThePageCookie() {
        val activity = start().get()
        val url = "https://primary-host.example/generate-nutrition-excel/"
        // The cookie stored for the URL must be copied into the request's Cookie header.
        CookieManager.getInstance().setCookie(url, "sessionid=abc")

        // The name is taken from between the quotes in the content disposition, without the
        // following size parameter.
        shadowOf(webViewOf(activity)).downloadListener.onDownloadStart(
            url, "Mozilla/5.0 PPMSApp", "attachment; filename=\"report.xlsx\"; size=10", "application/vnd.ms-excel", 10
        )

        val downloads = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(shadowOf(downloads).getRequest(0))
        assertEquals("report.xlsx", request.title)
        assertTrue(request.destination.toString().endsWith("/report.xlsx"))
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("sessionid=abc") })
        assertEquals("Downloading report.xlsx to Downloads folder", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startAsksForPermissionsAndADeniedStorageAnswerIsTold() {
        val activity = start().get()

        val asked = shadowOf(activity).lastRequestedPermission
        // The runtime permissions requested at start use code 1001. The storage answer below
        // arrives under a different code, 1002.
        assertEquals(1001, asked.requestCode)
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA),
            asked.requestedPermissions.toList()
        )

        activity.onRequestPermissionsResult(
            1002, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals("Storage permission required to download files", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val activity = start().get()
        val shadowWebView = shadowOf(webViewOf(activity))

        shadowWebView.pushEntryToHistory("https://primary-host.example/")
        shadowWebView.pushEntryToHistory("https://primary-host.example/dashboard/")
        // With two history entries, back calls goBack once and lands on the first entry, and the
        // activity stays open.
        activity.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)
        assertEquals("https://primary-host.example/", webViewOf(activity).url)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        // The count stays at 1: with no history left, back finishes the activity instead of
        // calling goBack.
        assertEquals(1, shadowWebView.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pagePermissionRequestsAreGrantedToTheAppsOwnPagesOnly() {
        val chromeClient = shadowOf(webViewOf(start().get())).webChromeClient
        val asked = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // granted stays null if the client never answers. deny records an empty array, so a denial
        // can be told apart from no answer.
        fun request(origin: String): Array<String>? {
            var granted: Array<String>? = null
            chromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin(): Uri = Uri.parse(origin)
                override fun getResources() = asked
                override fun grant(resources: Array<String>) { granted = resources }
                override fun deny() { granted = emptyArray() }
            })
            return granted
        }

        // The primary host's origin gets every resource it asked for, and another origin is
        // denied.
        assertArrayEquals(asked, request("https://primary-host.example"))
        assertArrayEquals(emptyArray(), request("https://elsewhere.example"))
    }
}
