/*
 * Keeps per-document counter floors in the private counters preferences. The readers return 0 for
 * keys never stored, and the raise methods only ever increase a stored value, so a stale or
 * out-of-order update cannot lower it.
 */
package it.cytelin.pos.data

import android.content.Context

/**
 * Soglie minime dei contatori, salvate nelle preferenze: per ogni documento
 * l'ultimo valore noto. Un valore si alza soltanto, mai si abbassa.
 */
class CounterFloors(context: Context) {
    private val prefs = context.getSharedPreferences("counters", Context.MODE_PRIVATE)

    fun receipt(docKind: String): Int = prefs.getInt("receipt:$docKind", 0)
    fun invoice(year: Int, series: String): Int = prefs.getInt("invoice:$year|$series", 0)
    fun send(): Int = prefs.getInt("send", 0)

    /** Ogni serie di fattura salvata, come {"anno|serie": ultimo valore}. */
    fun invoices(): Map<String, Int> = prefs.all
        .filterKeys { it.startsWith("invoice:") }
        .mapNotNull { (key, value) -> (value as? Int)?.let { key.removePrefix("invoice:") to it } }
        .toMap()

    fun raiseReceipt(docKind: String, value: Int) = raise("receipt:$docKind", value)
    fun raiseInvoice(year: Int, series: String, value: Int) = raise("invoice:$year|$series", value)
    fun raiseSend(value: Int) = raise("send", value)

    private fun raise(key: String, value: Int) {
        // With 7 stored, a value of 5 leaves 7 and a value of 9 stores 9; a missing key counts as
        // 0, so a value of 0 is never written.
        if (value > prefs.getInt(key, 0)) prefs.edit().putInt(key, value).apply()
    }
}
