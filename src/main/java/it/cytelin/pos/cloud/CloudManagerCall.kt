/*
 * Sends one JSON request to the cloud server and returns the status code with the parsed JSON
 * body. The connection comes from TlsCompat, which also trusts extra root certificates read from a
 * raw resource.
 */
package it.cytelin.pos.cloud

import it.cytelin.pos.R
import it.cytelin.pos.net.TlsCompat
import org.json.JSONObject

/** Chiamata HTTP JSON con eventuale autenticazione Bearer. */
internal suspend fun CloudManager.performCall(
    base: String, path: String, method: String,
    auth: Boolean, authHeader: String?, body: JSONObject?
): CloudManager.Response {
    val conn = TlsCompat.open("$base$path") {
        app.resources.openRawResource(R.raw.extra_roots)
    }
    try {
        conn.requestMethod = method
        conn.connectTimeout = 15000
        conn.readTimeout = 20000
        conn.setRequestProperty("Accept", "application/json")
        // Formato deviceId.token
        if (auth) conn.setRequestProperty("Authorization", "Bearer ${deviceId}.${str("token")}")
        // An explicit header replaces the Bearer one, because setRequestProperty overwrites a
        // header with the same name.
        authHeader?.let { conn.setRequestProperty("Authorization", it) }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        // Statuses of 400 and up carry their body on the error stream, which may be null.
        val stream = if (code >= 400) conn.errorStream else conn.inputStream
        val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) }
        // An empty or non-JSON body gives a null object instead of an exception.
        return CloudManager.Response(code, runCatching { JSONObject(text.orEmpty()) }.getOrNull())
    } finally {
        conn.disconnect()
    }
}
