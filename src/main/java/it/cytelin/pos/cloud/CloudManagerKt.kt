/*
 * Turns the server's JSON lease reply into a Lease and declares the device kind this app registers
 * with. Missing values become empty strings or false, and dates go through License.parseIso.
 */
@file:JvmName("CloudManagerKt")

package it.cytelin.pos.cloud

import it.cytelin.pos.core.Lease
import it.cytelin.pos.core.License
import org.json.JSONArray
import org.json.JSONObject

/** Converte la risposta JSON del server in un [Lease]. */
internal fun parseLease(o: JSONObject): Lease {
    // A missing license object or messages array counts as empty, so license fields become empty
    // strings and messages an empty list, with blank entries dropped.
    val lic = o.optJSONObject("license") ?: JSONObject()
    val msgs = o.optJSONArray("messages") ?: JSONArray()
    return Lease(
        deviceId = o.optStr("deviceId"),
        deviceName = o.optStr("deviceName"),
        storeId = o.optStr("storeId"),
        storeName = o.optStr("storeName"),
        tenantName = o.optStr("tenantName"),
        mode = o.optStr("mode"),
        status = o.optStr("status"),
        licenseStatus = lic.optStr("status"),
        licenseExpiresOn = lic.optStr("expiresOn"),
        messages = (0 until msgs.length()).map { msgs.optString(it) }.filter { it.isNotBlank() },
        serverTime = License.parseIso(o.optStr("serverTime")),
        warnAt = License.parseIso(o.optStr("warnAt")),
        readOnlyAt = License.parseIso(o.optStr("readOnlyAt")),
        kind = o.optStr("kind"),
        kioskEnabled = o.optBoolean("kioskEnabled", false),
    )
}

/** Tipo dispositivo con cui questa app si registra. */
internal val DEVICE_KIND = "kiosk"

/**
 * Reads an explicit JSON null as an empty string, the same as a missing key.
 */
private fun JSONObject.optStr(key: String): String =
    if (isNull(key)) "" else optString(key)
