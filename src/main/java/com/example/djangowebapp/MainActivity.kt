/*
 * Hosts a web app inside one full-screen WebView and links it to device features: push tokens,
 * notification deep links, file and camera uploads, and downloads. onCreate sets things up in
 * order: result launchers, WebView settings and clients, Firebase, permission prompts, the
 * asynchronous token fetch, and then the first page, which handleNotificationIntent chooses. The
 * fetched token is kept in currentFcmToken and posted to every base URL over OkHttp. It is also
 * injected as JavaScript into each finished page and again on resume. Uploads pass from
 * onShowFileChooser through startFileChooser and the launcher into handleFileChooserResult, which
 * share the pending callback and the camera file fields.
 */
package com.example.djangowebapp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Log tag for every Log call in this class except the relay of page console messages.
     */
    private val TAG = "MainActivity"
    /**
     * One client is reused for every token upload, so all calls share its connection pool and
     * dispatcher threads.
     */
    private val client = OkHttpClient()
    /**
     * Null until the Firebase token task succeeds. injectFcmToken and onResume both skip their
     * work while it is null, so pages that finish loading before then get no token.
     */
    private var currentFcmToken: String? = null
    /**
     * The WebView's pending upload callback. At most one is held, and each path that finishes or
     * abandons a chooser answers it once and then clears it.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI given to the camera app as its output target. It is set in startFileChooser and
     * cleared after a chooser result arrives.
     */
    private var cameraImageUri: Uri? = null
    /**
     * The file behind cameraImageUri. It is kept so handleFileChooserResult can check that a photo
     * was actually written.
     */
    private var cameraImageFile: File? = null

    // Modern Activity Result API
    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    private lateinit var cameraLauncher: ActivityResultLauncher<Intent>

    companion object {
        // Order matters here. Every entry receives the token upload and counts as an app origin in
        // isAppUrl, but only the first is used for page loads.
        private val BASE_URLS = listOf(
            "https://primary-host.example",
            "https://backup-host.example"
        )
        // The host for the default page, every deep link and the announcement fallback.
        private val PRIMARY_BASE_URL = BASE_URLS[0]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize activity result launchers
        initializeActivityLaunchers()

        // setupWebView must run before any loadUrl, so the settings, download listener and chrome
        // client already apply to the first page.
        val webView = findViewById<WebView>(R.id.webview)
        setupWebView(webView)
        // Initialize Firebase
        FirebaseApp.initializeApp(this)
        Log.d(TAG, "🔥 Firebase initialized")

        // Request permissions early
        requestPermissions()

        // Fetch FCM token
        getFcmTokenAndStore()

        // Set up WebView client to handle page loads
        webView.webViewClient = object : WebViewClient() {
            // Each finished page gets the token injected one second later, on the WebView's own
            // thread. If the token has not arrived yet, injectFcmToken only logs and returns.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(TAG, "📄 Page finished loading: $url")

                // Inject FCM token into the loaded page
                view?.postDelayed({
                    injectFcmToken(view, url)
                }, 1000) // Small delay to ensure page is fully loaded
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.e(TAG, "WebView error: $description (Code: $errorCode) URL: $failingUrl")
            }
        }

        // Check if app was opened from notification
        if (!handleNotificationIntent(intent)) {
            // Load your Django app if not opened from notification
            val defaultUrl = "$PRIMARY_BASE_URL/"
            // Reached when the launch intent has no notification_type extra.
            Log.d(TAG, "🌐 Loading default URL: $defaultUrl")
            webView.loadUrl(defaultUrl)
        } else {
            Log.d(TAG, "🔔 App opened via notification - custom URL loaded")
        }
    }

    // Handle new intents when activity is already running
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see this notification rather than
        // the launch intent.
        setIntent(intent)
        Log.d(TAG, "🔔 New intent received")
        // The return value is ignored here. Without a notification_type, nothing new is loaded and
        // the current page stays.
        handleNotificationIntent(intent)
    }

    // Handle notification intent and load appropriate URL
    private fun handleNotificationIntent(intent: Intent?): Boolean {
        // Returns true only when the intent carries a notification_type extra, and in that case a
        // URL has already been loaded. Every non-null type, known or unknown, leads to some URL;
        // unknown types fall back to the dashboard.
        val webView = findViewById<WebView>(R.id.webview)

        // Check if app was opened from notification
        intent?.let { notificationIntent ->
            val notificationType = notificationIntent.getStringExtra("notification_type")
            // The presence of notification_type is the only test for a notification launch. An
            // empty string still counts and ends in the dashboard branch.
            if (notificationType != null) {
                Log.d(TAG, "🔔 Handling notification intent: $notificationType")

                // Example: "nutrition_completed" with preschooler_id "12" and service_id "5"
                // builds PRIMARY_BASE_URL + "/preschooler/12/nutrition/?service_id=5". With only
                // preschooler_id the query is dropped, and with neither id the section's list page
                // opens. The ids are inserted into the URL as received.
                val targetUrl = when (notificationType) {
                    // Deworming notifications
                    "deworming_completed", "deworming_schedule", "deworming_rescheduled" -> {
                        val preschoolerId = notificationIntent.getStringExtra("preschooler_id")
                        val serviceId = notificationIntent.getStringExtra("service_id")
                        val url = when {
                            preschoolerId != null && serviceId != null ->
                                "$PRIMARY_BASE_URL/preschooler/$preschoolerId/deworming/?service_id=$serviceId"
                            preschoolerId != null ->
                                "$PRIMARY_BASE_URL/preschooler/$preschoolerId/deworming/"
                            else ->
                                "$PRIMARY_BASE_URL/deworming/"
                        }
                        Log.d(TAG, "🪱 Loading deworming URL: $url")
                        url
                    }

                    // Nutrition notifications
                    "nutrition_schedule", "nutrition_completed", "nutrition_rescheduled" -> {
                        val preschoolerId = notificationIntent.getStringExtra("preschooler_id")
                        val serviceId = notificationIntent.getStringExtra("service_id")
                        val url = when {
                            preschoolerId != null && serviceId != null ->
                                "$PRIMARY_BASE_URL/preschooler/$preschoolerId/nutrition/?service_id=$serviceId"
                            preschoolerId != null ->
                                "$PRIMARY_BASE_URL/preschooler/$preschoolerId/nutrition/"
                            else ->
                                "$PRIMARY_BASE_URL/nutrition/"
                        }
                        Log.d(TAG, "🍎 Loading nutrition URL: $url")
                        url
                    }

                    // Vaccination notifications
                    "vaccination_rescheduled", "vaccination_completed", "vaccination_schedule" -> {
                        val preschoolerId = notificationIntent.getStringExtra("preschooler_id")
                        val serviceId = notificationIntent.getStringExtra("service_id")
                        val url = when {
                            preschoolerId != null && serviceId != null ->
                                "$PRIMARY_BASE_URL/preschooler/$preschoolerId/vaccination/?service_id=$serviceId"
                            preschoolerId != null ->
                                "$PRIMARY_BASE_URL/preschooler/$preschoolerId/vaccination/"
                            else ->
                                "$PRIMARY_BASE_URL/vaccination/"
                        }
                        Log.d(TAG, "💉 Loading vaccination URL: $url")
                        url
                    }

                    // Appointment notifications
                    "appointment_scheduled", "appointment_reminder" -> {
                        // Appointments read appointment_id instead of service_id. With only a
                        // preschooler id, the preschooler's page opens rather than an appointments
                        // subpage.
                        val preschoolerId = notificationIntent.getStringExtra("preschooler_id")
                        val appointmentId = notificationIntent.getStringExtra("appointment_id")
                        val url = when {
                            preschoolerId != null && appointmentId != null ->
                                "$PRIMARY_BASE_URL/preschooler/$preschoolerId/appointments/?appointment_id=$appointmentId"
                            preschoolerId != null ->
                                "$PRIMARY_BASE_URL/preschooler/$preschoolerId/"
                            else ->
                                "$PRIMARY_BASE_URL/appointments/"
                        }
                        Log.d(TAG, "📅 Loading appointment URL: $url")
                        url
                    }

                    // Announcement notifications
                    "system_update", "general_announcement" -> {
                        // target_url is followed only when isAppUrl accepts it. A missing extra,
                        // or a URL on any other origin, falls back to the announcements page.
                        val url = notificationIntent.getStringExtra("target_url")
                            ?.takeIf { isAppUrl(it) }
                            ?: "$PRIMARY_BASE_URL/announcements/"
                        Log.d(TAG, "📢 Loading announcement URL: $url")
                        url
                    }

                    // Default for other types
                    else -> {
                        val url = "$PRIMARY_BASE_URL/dashboard/"
                        Log.d(TAG, "🏠 Loading default dashboard URL: $url")
                        url
                    }
                }

                // Loads into the layout's WebView, the same view that onCreate configured.
                webView.loadUrl(targetUrl)
                return true
            }
        }
        return false
    }

    private fun isAppUrl(url: String): Boolean {
        val uri = url.toUri()
        return BASE_URLS.any { base ->
            val baseUri = base.toUri()
            uri.scheme.equals(baseUri.scheme, ignoreCase = true) &&
                uri.host != null &&
                uri.host.equals(baseUri.host, ignoreCase = true) &&
                uri.port == baseUri.port
        }
    }

    /**
     * Launchers must be registered before the activity reaches STARTED, which is why onCreate
     * calls this first. fileChooserLauncher passes its result to handleFileChooserResult.
     */
    private fun initializeActivityLaunchers() {
        fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleFileChooserResult(result.resultCode, result.data)
        }

        cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleCameraResult(result.resultCode, result.data)
        }
    }

    private fun setupWebView(webView: WebView) {
        val webSettings: WebSettings = webView.settings
        // JavaScript must stay enabled: evaluateJavascript token injection and the web app's own
        // scripts both depend on it.
        webSettings.javaScriptEnabled = true
        // The injected script reads and writes sessionStorage and localStorage, which need DOM
        // storage turned on.
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = true
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        // With multiple windows turned off, links that target a new window load in this same
        // WebView instead.
        webSettings.setSupportMultipleWindows(false)

        // Set user agent to identify as mobile app
        webView.settings.userAgentString = webView.settings.userAgentString + " PPMSApp"

        // Enable debugging
        WebView.setWebContentsDebuggingEnabled(true)

        // Download listener for reports and files
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            Log.d(TAG, "=== DOWNLOAD TRIGGERED ===")
            // The WebView calls this when a response should be saved rather than shown. The
            // handler picks a file name, checks storage permission on older Android versions, and
            // then hands the transfer to the system DownloadManager.
            Log.d(TAG, "URL: $url")
            Log.d(TAG, "User Agent: $userAgent")
            Log.d(TAG, "Content-Disposition: $contentDisposition")
            Log.d(TAG, "MIME Type: $mimetype")
            Log.d(TAG, "Content Length: $contentLength")

            // Extract filename safely
            val filename = try {
                // Example: for `attachment; filename="report.xlsx"; size=10`, the name starts 9
                // characters after "filename=" and ends at the next semicolon. That gives
                // `"report.xlsx"`, and stripping quotes and whitespace gives report.xlsx. With no
                // semicolon after it, the rest of the header is taken.
                if (contentDisposition != null && contentDisposition.contains("filename=")) {
                    val startIndex = contentDisposition.indexOf("filename=")
                    val filenameStart = startIndex + 9 // "filename=".length = 9
                    val endIndex = contentDisposition.indexOf(";", filenameStart)
                    val filename = if (endIndex > filenameStart) {
                        contentDisposition.substring(filenameStart, endIndex)
                    } else {
                        contentDisposition.substring(filenameStart)
                    }
                    filename.replace("\"", "").trim()
                } else {
                    // Without a filename= parameter, the platform guesses a name from the URL, the
                    // header and the MIME type. The same guess is the fallback if parsing throws.
                    URLUtil.guessFileName(url, contentDisposition, mimetype)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error extracting filename", e)
                URLUtil.guessFileName(url, contentDisposition, mimetype)
            }

            Log.d(TAG, "Extracted filename: $filename")

            // Check storage permission for Android 9 and below
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before Android 10, writing to the public Downloads directory needs
                // WRITE_EXTERNAL_STORAGE. If it is missing, the prompt is shown under request code
                // 1002 and this download is dropped, so the user must start it again after
                // granting.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1002
                    )
                    Toast.makeText(this, "Please grant storage permission and try again", Toast.LENGTH_LONG).show()
                    return@setDownloadListener
                }
            }

            try {
                val request = DownloadManager.Request(url.toUri())

                // Get cookies for authentication and add proper headers
                val cookies = CookieManager.getInstance().getCookie(url)
                // DownloadManager makes its own HTTP request outside the WebView. The WebView's
                // cookies for this URL are copied over so the session carries across, and the
                // page's user agent is forwarded the same way.
                if (!cookies.isNullOrEmpty()) {
                    request.addRequestHeader("Cookie", cookies)
                }

                // Forward the WebView user agent
                request.addRequestHeader("User-Agent", userAgent)

                // Configure download
                request.setTitle(filename)
                request.setDescription("Downloading $filename")
                // The system notification stays visible while the file downloads and after it
                // completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Saves into the public Downloads directory under the extracted name, used exactly
                // as extracted.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                request.setMimeType(mimetype)
                request.allowScanningByMediaScanner()

                // Start download
                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // enqueue returns an id at once. Progress and completion are reported only through
                // the system notification requested above.
                val downloadId = downloadManager.enqueue(request)

                Log.d(TAG, "Download queued with ID: $downloadId")
                Toast.makeText(this, "Downloading $filename to Downloads folder", Toast.LENGTH_LONG).show()

            } catch (e: Exception) {
                Log.e(TAG, "Download failed with exception", e)
                // Any failure while building or enqueueing the request, such as a URL scheme
                // DownloadManager rejects, is reported in a toast instead of escaping the
                // listener.
                Toast.makeText(this, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }

        // Enhanced WebChromeClient for camera support
        webView.webChromeClient = object : WebChromeClient() {

            // Only one callback is kept pending. An older one is answered with null first, so its
            // page sees a cancelled upload instead of waiting. Returning true promises a later
            // answer. If building the chooser throws, the field is cleared and false is returned,
            // so the WebView treats the request as unhandled.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                Log.d(TAG, "📁 File chooser triggered")

                // Cancel any previous callback
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = filePathCallback

                try {
                    startFileChooser(fileChooserParams)
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Error starting file chooser", e)
                    mFilePathCallback = null
                    return false
                }

                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Sends page console output, including the injected script's messages, to Logcat
                // under the WebViewConsole tag.
                Log.d("WebViewConsole", "${consoleMessage?.message()} -- From line ${consoleMessage?.lineNumber()} of ${consoleMessage?.sourceId()}")
                return super.onConsoleMessage(consoleMessage)
            }

            // Grants every resource requested, for example camera or microphone, when the
            // requesting origin passes isAppUrl. Other origins are denied, and a null request is
            // ignored.
            override fun onPermissionRequest(request: PermissionRequest?) {
                // Grant what the app's own pages request; deny any other site
                if (request != null && isAppUrl(request.origin.toString())) {
                    request.grant(request.resources)
                } else {
                    request?.deny()
                }
            }
        }

        // Add FCM token injection to WebView
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(TAG, "Page finished loading: $url")

                // Inject FCM token into the loaded page
                view?.postDelayed({
                    injectFcmToken(view, url)
                }, 1000) // Small delay to ensure page is fully loaded
            }

            // Returns false for every URL, so the WebView loads each one itself. Report and
            // spreadsheet or PDF URLs are only logged; saving happens in the download listener
            // when the response turns out to be a download.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A request with no URL is also left to the WebView.
                val url = request?.url?.toString() ?: return false
                Log.d(TAG, "shouldOverrideUrlLoading: $url")

                // Let the WebView handle download URLs
                if (url.contains("/generate-nutrition-excel/") ||
                    url.contains("/generate_immunization_report/") ||
                    url.endsWith(".xlsx") ||
                    url.endsWith(".pdf")) {
                    Log.d(TAG, "Detected download URL, letting WebView handle it")
                    return false // Let WebView handle the download
                }

                return false // Default behavior
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.e(TAG, "WebView error: $description (Code: $errorCode) URL: $failingUrl")
            }
        }
    }

    private fun startFileChooser(fileChooserParams: WebChromeClient.FileChooserParams?) {
        val acceptTypes = fileChooserParams?.acceptTypes
        val captureEnabled = fileChooserParams?.isCaptureEnabled ?: false

        Log.d(TAG, "📁 File chooser - Accept types: ${acceptTypes?.contentToString()}, Capture: $captureEnabled")

        // Create gallery intent
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }

        // Create camera intent
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Create temporary file for camera image in the app's external files directory
        val photoFile = File(getExternalFilesDir(null), "photo_${System.currentTimeMillis()}.jpg")
        // The File object only names a path with a millisecond timestamp. Nothing exists on disk
        // until a camera app writes to it.
        cameraImageFile = photoFile
        // getUriForFile throws if no FileProvider with this authority covers the directory. That
        // exception reaches the catch in onShowFileChooser, which returns false.
        cameraImageUri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            photoFile
        )
        // EXTRA_OUTPUT tells the camera to write the full photo to this URI. A camera result is
        // therefore recognised by the file it leaves behind rather than by returned data.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)

        // Create chooser
        val chooserIntent = if (captureEnabled) {
            Intent.createChooser(cameraIntent, "Take Photo or Select Image").also {
                it.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(galleryIntent))
            }
        } else {
            Intent.createChooser(galleryIntent, "Select Image").also {
                it.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
            }
        }

        try {
            // If no activity can handle the chooser, the pending upload is answered with null, so
            // the page is not left waiting.
            fileChooserLauncher.launch(chooserIntent)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "❌ No app available to handle file selection", e)
            mFilePathCallback?.onReceiveValue(null)
            mFilePathCallback = null
            Toast.makeText(this, "No app available to select files", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Picks the result in this order: a single data URI, then clipData for multiple picks, then
     * the camera photo. A picker returning one content URI gives a one-element array. A camera
     * shot with no returned data gives cameraImageUri if its file exists and is non-empty. A
     * cancel, or any non-OK code, gives null.
     */
    private fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        Log.d(TAG, "📁 File chooser result: resultCode=$resultCode, data=$data")

        val results = when (resultCode) {
            Activity.RESULT_OK -> when {
                data?.data != null -> arrayOf(data.data!!)
                data?.clipData != null -> {
                    // Handle multiple selections
                    val clipData = data.clipData!!
                    // One URI per clip item, in the order the picker returned them.
                    Array(clipData.itemCount) { i ->
                        clipData.getItemAt(i).uri
                    }
                }
                cameraImageUri != null -> {
                    // Check if camera image was actually created
                    val file = cameraImageFile ?: File(cameraImageUri!!.path ?: "")
                    if (file.exists() && file.length() > 0) {
                        arrayOf(cameraImageUri!!)
                    } else {
                        Log.w(TAG, "⚠️ Camera image not found or empty")
                        null
                    }
                }
                else -> null
            }
            else -> null // User cancelled or error
        }

        Log.d(TAG, "📁 File selection results: ${results?.size ?: 0} files")
        results?.forEach { uri ->
            Log.d(TAG, "📁 Selected file URI: $uri")
        }

        // Answering null tells the WebView the selection was cancelled. The callback and both
        // camera fields are cleared, so the next chooser starts fresh and this callback is never
        // invoked twice.
        mFilePathCallback?.onReceiveValue(results)
        mFilePathCallback = null
        cameraImageUri = null
        cameraImageFile = null
    }

    private fun handleCameraResult(resultCode: Int, data: Intent?) {
        Log.d(TAG, "📷 Camera result: resultCode=$resultCode")

        val results = if (resultCode == Activity.RESULT_OK && cameraImageUri != null) {
            arrayOf(cameraImageUri!!)
        } else {
            null
        }

        mFilePathCallback?.onReceiveValue(results)
        mFilePathCallback = null
        cameraImageUri = null
    }

    /**
     * Asks for all startup permissions under request code 1001, with the set chosen by API level.
     * From Android 13 it asks for notifications and media images; before that, external storage.
     * Camera is asked for on both. Results are read in onRequestPermissionsResult.
     */
    private fun requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ - Request notification and media permissions
            requestPermissions(
                arrayOf(
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.CAMERA
                ),
                1001
            )
        } else {
            // Android 12 and below
            requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ),
                1001
            )
        }
    }

    /**
     * The token fetch is asynchronous: the listener runs later, so onCreate continues and pages
     * may load before the token exists. On success the token is cached for injection and posted to
     * every base URL. On failure nothing is stored.
     */
    private fun getFcmTokenAndStore() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "❌ Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            val token = task.result
            currentFcmToken = token
            // Only the first 20 characters of the token are written to the log.
            Log.d(TAG, "🔥 FCM Token retrieved: ${token.take(20)}...")

            // Send token to all servers
            sendTokenToServer(token)
        }
    }

    // FCM token injection with nutrition service support
    private fun injectFcmToken(webView: WebView?, url: String?) {
        // The cached token is read once into a local, so the null check and the script text see
        // the same value.
        val token = currentFcmToken
        if (token == null) {
            Log.w(TAG, "⚠️ FCM token not available yet")
            return
        }

        // Runs for every page the WebView finishes and again on resume, so one page can receive
        // the script several times. The script copes by removing any fcm_token input already in a
        // form before adding its own.
        Log.d(TAG, "🔥 Injecting FCM token into page: $url")

        // Kotlin templates insert the token into the script text in three places before it runs.
        // The script saves the token in sessionStorage, defines window.registerFcmTokenWithEmail,
        // and adds a hidden fcm_token input to every form. Only on URLs containing /dashboard or
        // /preschooler does it go further. It needs a logged-in DOM marker and a parent signal,
        // then looks for an email in storage, then in known elements, then in page text. An
        // address from page text is used only if exactly one distinct address appears.
        val autoInjectJS = """
        (function() {
            console.log('🔥 Auto-injecting FCM token');
            
            // Store in sessionStorage for later use
            sessionStorage.setItem('fcm_token', '$token');
            
            // Create a global function to register FCM token with email
            window.registerFcmTokenWithEmail = function(email) {
                console.log('🍎 Registering FCM token for nutrition services with email:', email);
                
                if (!email || !email.includes('@')) {
                    console.error('❌ Invalid email provided for FCM registration');
                    return Promise.resolve({ success: false, error: 'Invalid email' });
                }
                
                return fetch('/api/save-fcm-token/', {
                    method: 'POST',
                    headers: { 
                        'Content-Type': 'application/json',
                        'X-Requested-With': 'XMLHttpRequest',
                        'X-CSRFToken': document.querySelector('[name=csrfmiddlewaretoken]')?.value || ''
                    },
                    body: JSON.stringify({ 
                        token: '$token', 
                        email: email,
                        device_type: 'android',
                        source: 'android_app_nutrition_enhanced'
                    })
                })
                .then(res => res.json())
                .then(data => {
                    console.log('✅ Nutrition FCM token registration response:', data);
                    if (data.success) {
                        sessionStorage.setItem('fcm_registered', 'true');
                        sessionStorage.setItem('registered_email', email);
                        
                        // Show success notification to user
                        if (typeof Swal !== 'undefined') {
                            Swal.fire({
                                toast: true,
                                position: 'top-end',
                                icon: 'success',
                                title: 'Push notifications enabled!',
                                text: 'You will receive notifications for nutrition services',
                                showConfirmButton: false,
                                timer: 3000
                            });
                        }
                    }
                    return data;
                })
                .catch(err => {
                    console.error('❌ Nutrition FCM token registration error:', err);
                    return { success: false, error: err.message };
                });
            };
            
            // Function to check if user is logged in and has parent role
            function checkUserAuthAndRole() {
                const authIndicators = [
                    document.querySelector('.user-info'),
                    document.querySelector('.logout-btn'),
                    document.querySelector('[data-user-authenticated="true"]'),
                    document.querySelector('.authenticated'),
                    document.querySelector('#user-menu'),
                    document.querySelector('.user-profile')
                ];
                
                const isAuthenticated = authIndicators.some(indicator => indicator !== null);
                
                const parentRoleIndicators = [
                    document.querySelector('[data-user-role="parent"]'),
                    document.querySelector('.parent-dashboard'),
                    document.querySelector('.parent-role'),
                    document.querySelector('[data-role="parent"]'),
                    document.body.classList.contains('parent-user'),
                    document.body.classList.contains('parent-role')
                ];
                
                const isParentRole = parentRoleIndicators.some(indicator => 
                    indicator !== null && indicator !== false
                );
                
                const parentUrlPatterns = [
                    '/parent/',
                    '/my-children',
                    '/preschooler-details/'
                ];
                
                const currentUrl = window.location.href;
                const isDashboardUrl = currentUrl.includes('/dashboard/');
                const isBhwDashboard = currentUrl.includes('/bhw/') || currentUrl.includes('/health-worker/');
                const isParentDashboard = isDashboardUrl && !isBhwDashboard;
                
                const isParentUrl = parentUrlPatterns.some(pattern => 
                    currentUrl.includes(pattern)
                ) || isParentDashboard;
                
                const pageText = document.body.innerText.toLowerCase();
                const parentTextIndicators = [
                    'parent dashboard',
                    'my children',
                    'preschooler details',
                    'parent profile'
                ];
                
                const hasParentText = parentTextIndicators.some(text => 
                    pageText.includes(text)
                );
                
                console.log('🔍 Auth check results:', {
                    isAuthenticated,
                    isParentRole,
                    isParentUrl,
                    hasParentText,
                    currentUrl
                });
                
                return {
                    isAuthenticated: isAuthenticated,
                    isParentRole: isParentRole || isParentUrl || hasParentText
                };
            }
            
            // Inject FCM token into all forms
            const forms = document.querySelectorAll('form');
            forms.forEach(function(form) {
                const existingToken = form.querySelector('input[name="fcm_token"]');
                if (existingToken) existingToken.remove();
                
                const fcmInput = document.createElement('input');
                fcmInput.type = 'hidden';
                fcmInput.name = 'fcm_token';
                fcmInput.value = '$token';
                form.appendChild(fcmInput);
                console.log('✅ FCM token added to form:', form.action || 'unknown');
            });

            // Enhanced dashboard handling with nutrition service support
            if (window.location.href.includes('/dashboard') || window.location.href.includes('/preschooler')) {
                console.log('🍎 On dashboard/preschooler page - checking auth status');
                
                const userStatus = checkUserAuthAndRole();
                
                if (!userStatus.isAuthenticated) {
                    console.log('👤 User not authenticated - showing login prompt');
                    return;
                }
                
                if (!userStatus.isParentRole) {
                    console.log('👤 User authenticated but not parent role - no notification prompt needed');
                    return;
                }
                
                console.log('✅ User is authenticated parent - proceeding with FCM registration');
                
                // Enhanced email detection for nutrition services
                let email = sessionStorage.getItem('user_email') || 
                           sessionStorage.getItem('email') ||
                           localStorage.getItem('user_email') ||
                           localStorage.getItem('email');
                
                if (!email) {
                    const emailSelectors = [
                        '[data-email]', 
                        '.user-email', 
                        '#user-email',
                        '.parent-email',
                        '[data-user-email]',
                        '.email-display',
                        '.user-info .email'
                    ];
                    
                    for (let selector of emailSelectors) {
                        const elements = document.querySelectorAll(selector);
                        for (let elem of elements) {
                            const potentialEmail = elem.textContent?.trim() || 
                                                 elem.getAttribute('data-email') ||
                                                 elem.getAttribute('data-user-email') ||
                                                 elem.value;
                            if (potentialEmail && potentialEmail.includes('@')) {
                                email = potentialEmail;
                                break;
                            }
                        }
                        if (email) break;
                    }
                }
                
                if (!email) {
                    const pageText = document.body.innerText;
                    const emailMatch = pageText.match(/[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\.[a-zA-Z]{2,}/g);
                    if (emailMatch && new Set(emailMatch).size === 1) {
                        email = emailMatch[0];
                    }
                }
                
                console.log('📧 Found email for nutrition services:', email);
                
                if (email && email.includes('@')) {
                    window.registerFcmTokenWithEmail(email).then(response => {
                        if (response && response.success) {
                            console.log('✅ Successfully registered for nutrition service notifications');
                        } else {
                            console.warn('⚠️ FCM registration may have failed for nutrition services');
                        }
                    });
                } else {
                    console.warn('❌ Email not found for authenticated parent user');
                }
            }
            
            return 'Enhanced FCM injection for nutrition services completed';
        })();
    """.trimIndent()

        // Both callers post through the WebView, so this runs on the UI thread that
        // evaluateJavascript requires. The callback receives the script's return value
        // JSON-encoded: the quoted completion string, or null when the script returned early.
        webView?.evaluateJavascript(autoInjectJS) { result ->
            Log.d(TAG, "🔥 Enhanced FCM injection result: $result")
        }
    }

    /**
     * Posts the same token to each base URL separately; a failure at one host does not stop the
     * others.
     */
    private fun sendTokenToServer(token: String) {
        Log.d(TAG, "📤 Sending FCM token to servers for nutrition services...")

        BASE_URLS.forEach { baseUrl ->
            sendToUrl(baseUrl, token)
        }
    }

    private fun sendToUrl(baseUrl: String, token: String) {
        Log.d(TAG, "📤 Sending FCM token to: $baseUrl")

        // Every field is fixed except the token and the send time in milliseconds.
        val json = JSONObject().apply {
            put("token", token)
            put("device_type", "android")
            put("timestamp", System.currentTimeMillis())
            put("supports_nutrition_notifications", true)
            put("supports_vaccination_notifications", true)
            put("app_version", "1.0_nutrition_enhanced")
        }

        val requestBody = json.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        // The same path that the injected script posts to on the page's own origin.
        val request = Request.Builder()
            .url("$baseUrl/api/save-fcm-token/")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "AndroidApp-NutritionServices/1.0")
            .build()

        // enqueue returns at once, and OkHttp runs these callbacks on its background threads, so
        // they only log and touch no views.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "❌ Failed to send FCM token to $baseUrl", e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after the body has been read once into a string, on both
                // the success and the error branch.
                response.use {
                    val responseBody = it.body?.string()
                    if (it.isSuccessful) {
                        Log.d(TAG, "✅ FCM token sent successfully to $baseUrl: ${it.code}")
                        Log.d(TAG, "📥 Server response: $responseBody")
                    } else {
                        Log.e(TAG, "❌ Server rejected FCM token at $baseUrl: ${it.code}")
                        Log.e(TAG, "📥 Error response: $responseBody")
                    }
                }
            }
        })
    }

    /**
     * Request code 1001 is the startup batch from requestPermissions, and 1002 is the single
     * storage request from the download listener. Other codes get only the superclass handling.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            1001 -> {
                Log.d(TAG, "Permission results: ${permissions.zip(grantResults.toTypedArray()).toMap()}")

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Looked up by name, because the results follow the order of the requested
                    // array and notifications may be missing from it. A denial is only left
                    // unlogged.
                    val notificationPermissionIndex = permissions.indexOf(Manifest.permission.POST_NOTIFICATIONS)
                    if (notificationPermissionIndex >= 0) {
                        val notificationPermissionGranted = grantResults[notificationPermissionIndex] == PackageManager.PERMISSION_GRANTED
                        if (notificationPermissionGranted) {
                            Log.i(TAG, "Notification permission granted")
                        }
                    }
                }
            }
            1002 -> {
                // Storage permission result for downloads
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Storage permission granted for downloads")
                    // The download is not restarted automatically; the user has to start it again.
                    Toast.makeText(this, "Storage permission granted. Please try downloading again.", Toast.LENGTH_LONG).show()
                } else {
                    Log.w(TAG, "Storage permission denied")
                    Toast.makeText(this, "Storage permission required to download files", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-inject token if user returns to the app
        val webView = findViewById<WebView>(R.id.webview)
        // Skipped until the token has arrived. After that, each return to the activity re-runs
        // injection on the current page after 500 ms.
        if (currentFcmToken != null) {
            webView.postDelayed({
                injectFcmToken(webView, webView.url)
            }, 500)
        }
    }

    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.webview)
        // Back walks the WebView's history first and leaves the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
