/*
 * Stand-in for the licence portal (the cloud portal's device API) on 127.0.0.1 over HTTPS. It
 * speaks the app's framing (JSON bodies; a refusal is {error, code} with a 4xx status) and always
 * refuses: activation, account login, store search, the licence check and every call of a device.
 * It holds no key and signs nothing: its public-key answer is a short text, no Ed25519 key, so no
 * lease could ever verify against it. Each request is logged as "METHOD uri".
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class PortalStandIn(port: Int = 0) : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    /** Request bodies by path, as received. */
    val bodies = mutableMapOf<String, JSONObject>()
    @Volatile var lastRefusal = ""; private set

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "https://127.0.0.1:${server.address.port}"

    init {
        LocalTls.trustInThisRun()
        server.httpsConfigurator = HttpsConfigurator(LocalTls.serverContext())
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests += "${ex.requestMethod} ${ex.requestURI}"
        val body = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        body?.let { synchronized(bodies) { bodies[path] = it } }
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val (status, reply) = when ("${ex.requestMethod} $path") {
            "GET /device/public-key" ->
                200 to JSONObject().put("raw", Base64.getEncoder().encodeToString("nessuna chiave".toByteArray()))
            "POST /device/activate" -> when {
                body == null || body.optString("deviceId").isBlank() ->
                    400 to refuse("Richiesta di attivazione senza dispositivo", "FST_ERR_VALIDATION")
                body.has("loginToken") -> 401 to refuse("Accesso scaduto: accedere di nuovo", "LOGIN_EXPIRED")
                else -> 403 to refuse("Codice ${body.optString("code").chunked(4).joinToString("-")} non valido: " +
                    "questo portale non rilascia licenze", "CODE_REFUSED")
            }
            "POST /device/login" ->
                401 to refuse("Accesso negato a ${body?.optString("email").orEmpty()}: questo portale non rilascia licenze", "LOGIN_REFUSED")
            "GET /device/login/stores" -> 401 to refuse("Accesso scaduto", "LOGIN_EXPIRED")
            else -> if (auth.startsWith("Bearer ") && path.startsWith("/device/"))
                401 to refuse("Dispositivo ${auth.removePrefix("Bearer ").substringBefore('.')} non attivato su questo portale", "DEVICE_UNKNOWN")
            else 404 to refuse("Non trovato", "NOT_FOUND")
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun refuse(error: String, code: String): JSONObject {
        lastRefusal = error
        return JSONObject().put("error", error).put("code", code)
    }

    override fun close() = server.stop(0)
}
