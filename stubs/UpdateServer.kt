/*
 * Stand-in for the app's update server on 127.0.0.1 over HTTPS: it serves latest-kiosk.json
 * ({version, file, sha256, size}, worked out from the package it holds) and the package file it
 * names. With tampered = true the file sent differs from the one the manifest describes, as a
 * damaged or swapped download would.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServer(version: String, private val apk: ByteArray, tampered: Boolean = false, port: Int = 0) : AutoCloseable {
    val file = "ESysKiosk_${version.replace('.', '_')}.apk"
    private val sent = if (tampered) apk.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() } else apk
    private val manifest = JSONObject().put("version", version).put("file", file).put("size", apk.size)
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "https://127.0.0.1:${server.address.port}"

    init {
        LocalTls.trustInThisRun()
        server.httpsConfigurator = HttpsConfigurator(LocalTls.serverContext())
        server.createContext("/") { ex ->
            ex.use {
                val body = when (ex.requestURI.path) {
                    "/latest-kiosk.json" -> manifest.toString().toByteArray()
                    "/$file" -> sent
                    else -> null
                }
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { b -> ex.responseBody.use { it.write(b) } }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
