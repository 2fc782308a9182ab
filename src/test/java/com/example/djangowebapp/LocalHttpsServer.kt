package com.example.djangowebapp

import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.Assert.assertEquals

/**
 * One local HTTPS server that answers for every `*.example` host the app posts to: the default
 * proxy sends each request here as a tunnel, and the trust store holds the server's certificate.
 * Open it before the app creates its OkHttpClient.
 */
class LocalHttpsServer : Closeable {
    private val server = MockWebServer()
    private val previousProxySelector = ProxySelector.getDefault()

    init {
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.method == "CONNECT") peek() else MockResponse().setBody("{\"success\": true}")

            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        }
        server.start()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(server.hostName, server.port)))

            override fun connectFailed(uri: URI, address: SocketAddress, failure: java.io.IOException) {}
        })
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    }

    /** Waits for one post to each of [hosts], checks that each went to [path], and returns their JSON bodies. */
    fun postsTo(path: String, vararg hosts: String): List<JSONObject> {
        val posts = mutableMapOf<String, RecordedRequest>()
        while (posts.size < hosts.size) {
            val request = checkNotNull(server.takeRequest(10, TimeUnit.SECONDS)) { "only ${posts.keys} arrived" }
            if (request.method != "CONNECT") posts[request.getHeader("Host")!!] = request
        }
        assertEquals(hosts.toSet(), posts.keys)
        return posts.values.map { post ->
            assertEquals(path, post.path)
            JSONObject(post.body.readUtf8())
        }
    }

    /** Whether any request besides the tunnels' CONNECTs arrives within a second. */
    fun anyPost(): Boolean {
        while (true) {
            val request = server.takeRequest(1, TimeUnit.SECONDS) ?: return false
            if (request.method != "CONNECT") return true
        }
    }

    override fun close() {
        ProxySelector.setDefault(previousProxySelector)
        server.shutdown()
    }

    private companion object {
        const val PASSWORD = "changeit"
        val certificate: HeldCertificate by lazy { HeldCertificate.Builder().addSubjectAlternativeName("*.example").build() }
        val trustStore: File by lazy {
            File.createTempFile("local-https", ".jks").apply {
                deleteOnExit()
                val store = KeyStore.getInstance("JKS").apply { load(null, null) }
                store.setCertificateEntry("local", certificate.certificate)
                outputStream().use { store.store(it, PASSWORD.toCharArray()) }
            }
        }
    }
}
