/*
 * Parses loose version strings into at most three integers and uses them both to decide whether a
 * remote release is newer and to check that a manifest's file name matches its version. validate
 * turns version, file name, hash and size into an AppUpdateInfo, or into null as soon as one check
 * fails. Both functions rely on parts, so a change to parsing changes both the comparison and the
 * file name rule.
 */
package it.cytelin.pos.core

/**
 * App update — Kotlin puro (niente Android): confronto delle versioni e validazione del manifest.
 */
object AppUpdate {

    const val POS_PREFIX = "ESysPOS_"
    const val KIOSK_PREFIX = "ESysKiosk_"

    /**
     * La versione è SEMPRE esattamente 3 numeri (`xx.xx.xx`, MAI una quarta parte): si prendono
     * i primi tre di qualunque numero letterale (es. `26.7.4` → 26.7.4). Niente numeri di build.
     */
    fun parts(v: String): List<Int> =
        v.trim().split('.', '-', ' ').mapNotNull { it.toIntOrNull() }.take(3)

    /** true se `remote` è realmente più nuova di `local` (confronto numerico su xx.xx.xx). */
    fun isNewer(remote: String, local: String): Boolean {
        val r = parts(remote)
        val l = parts(local)
        if (r.isEmpty()) return false
        // Missing parts count as 0, so "26.7" against "26.7.0" compares as equal and is not newer.
        val n = maxOf(r.size, l.size)
        for (i in 0 until n) {
            val a = r.getOrElse(i) { 0 }
            val b = l.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }

    private val FILE = Regex("^[A-Za-z]+_\\d+_\\d+_\\d+\\.apk$")
    private val SHA = Regex("^[0-9a-f]{64}$")

    /**
     * Valida il manifest: nome file = prefisso + versione con `_` + `.apk`, SHA-256 (alfabeto hex, minuscolo),
     * dimensione plausibile (<= 200 MB). Fail-closed: null al primo dettaglio sospetto.
     */
    fun validate(
        version: String, file: String, sha256: String, size: Long, prefix: String = POS_PREFIX,
    ): AppUpdateInfo? {
        if (parts(version).size != 3) return null
        if (!FILE.matches(file)) return null
        // Version "26.7.4" with the default prefix needs exactly "ESysPOS_26_7_4.apk".
        // "ESysPOS_26_07_04.apk" fails here because parsing drops the leading zeros.
        if (file != prefix + parts(version).joinToString("_") + ".apk") return null
        // Uppercase hex is accepted and then stored in lowercase.
        val sha = sha256.lowercase()
        if (!SHA.matches(sha)) return null
        if (size <= 0 || size > 200L * 1024 * 1024) return null
        return AppUpdateInfo(version, file, sha, size)
    }
}
