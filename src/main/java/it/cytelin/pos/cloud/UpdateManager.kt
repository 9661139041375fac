/*
 * Checks a remote JSON manifest for a newer kiosk build, downloads the package it names, verifies
 * its SHA-256 and hands it to the system installer. start runs check on a timer, and check
 * publishes a validated, newer update in available. downloadAndInstall reads that value under a
 * mutex, so only one download or install attempt runs at a time. download writes to a temporary
 * file and renames it only after the digest matches. progress carries percentage text for the UI
 * while bytes arrive and is reset to null when the attempt ends.
 */
package it.cytelin.pos.cloud

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import it.cytelin.pos.core.AppUpdate
import it.cytelin.pos.core.AppUpdateInfo
import it.cytelin.pos.net.TlsCompat
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class UpdateManager(
    private val app: Application,
) {
    /**
     * Holds the update only when it passed validation and is newer than the installed version;
     * otherwise null.
     */
    private val _available = MutableStateFlow<AppUpdateInfo?>(null)
    val available: StateFlow<AppUpdateInfo?> = _available
    private val _progress = MutableStateFlow<String?>(null)   // UI: download in corso
    val progress: StateFlow<String?> = _progress
    /**
     * Both are written at the end of every completed check, including failed ones. The error is
     * empty on success. Volatile because they are written on an IO thread and read elsewhere.
     */
    @Volatile var lastCheckAt = 0L; private set
    @Volatile var lastCheckError = ""; private set
    private val lock = Mutex()
    private val prefs = app.getSharedPreferences("updates", Context.MODE_PRIVATE)
    /**
     * Indirizzo degli aggiornamenti: impostazione, altrimenti quello predefinito.
     * Trailing slashes are trimmed so that each "$base/..." path has exactly one separator.
     */
    var base: String
        get() = (prefs.getString("url", null)?.takeIf { it.isNotBlank() } ?: "https://updates.example").trim().trimEnd('/')
        set(value) { prefs.edit().putString("url", value.trim().trimEnd('/')).apply() }

    /**
     * The first check runs after 30 seconds and then every 6 hours. The loop ends only when the
     * returned Job or its scope is cancelled.
     */
    fun start(scope: CoroutineScope): Job = scope.launch {
        delay(30_000)
        check()
        while (true) {
            delay(6 * 60 * 60_000L)   // ogni 6 ore
            check()
        }
    }

    /** Scarica la descrizione dell'ultima versione. Restituisce il messaggio di stato (per l'avviso manuale). */
    suspend fun check(): String? = withContext(Dispatchers.IO) {
        // Returns before any network access, so available and lastCheckAt keep their previous
        // values.
        if (!base.startsWith("https://")) return@withContext "Indirizzo degli aggiornamenti non impostato"
        var msg: String? = null
        try {
            val con = TlsCompat.open("$base/latest-kiosk.json") { app.resources.openRawResource(it.cytelin.pos.R.raw.extra_roots) }
            try {
                con.connectTimeout = 15_000
                con.readTimeout = 15_000
                con.useCaches = false
                con.setRequestProperty("Cache-Control", "no-cache")
                // A non-200 reply leaves available unchanged and only sets the message.
                if (con.responseCode != 200) {
                    msg = "Pagina degli aggiornamenti non disponibile (errore ${con.responseCode})"
                } else {
                    val body = con.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                    val j = JSONObject(body)
                    val u = AppUpdate.validate(
                        j.optString("version"), j.optString("file"), j.optString("sha256"),
                        j.optLong("size"), "ESysKiosk_",
                    )
                    // A valid but equal or older version clears available without a message, so
                    // check returns null.
                    _available.value = if (u != null && AppUpdate.isNewer(u.version, "0.8.3")) u else null
                    if (u == null) msg = "Dati dell'aggiornamento non validi"
                }
            } finally { con.disconnect() }
        } catch (t: Throwable) {
            // Any exception, including a JSON parse error, becomes the message, and available
            // keeps its previous value.
            msg = "Controllo degli aggiornamenti non riuscito: ${t.message ?: t.javaClass.simpleName}"
        }
        lastCheckAt = System.currentTimeMillis()
        lastCheckError = msg.orEmpty()
        msg
    }

    /**
     * On API 24 and later the file stays in the internal cache and is shared through FileProvider.
     * Earlier versions use the external files directory, falling back to the cache, because the
     * installer receives a plain file Uri. mkdirs runs on every call so the directory always
     * exists.
     */
    private fun dir(): File = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) File(app.cacheDir, "updates")
                               else app.getExternalFilesDir("updates") ?: File(app.cacheDir, "updates")).apply { mkdirs() }

    /**
     * Scarica (se serve), verifica l'impronta, pulisce il vecchio bundle e apre
     * l'installazione di sistema. Restituisce null se l'installazione e' stata
     * avviata, altrimenti il motivo dell'errore da mostrare in UI.
     */
    suspend fun downloadAndInstall(context: Context): String? = lock.withLock {
        val u = _available.value ?: return "Nessun aggiornamento disponibile"
        // Opens the per-app "unknown sources" settings page and returns. The user must tap Install
        // again after granting the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !app.packageManager.canRequestPackageInstalls()) {
            // Permesso "Installa app sconosciute" (per singola app) non ancora concesso:
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return "Consenti \"Installa app sconosciute\" per ${app.getString(it.cytelin.pos.R.string.app_name)}, poi torna qui e tocca di nuovo Installa"
        }
        val file = File(dir(), u.file)
        try {
            // An existing file whose digest already matches is reused, for example on the second
            // tap after the permission was granted. It is hashed off the calling thread, as the
            // download is.
            withContext(Dispatchers.IO) {
                if (!(file.exists() && sha256(file) == u.sha256)) download(u, file)
            }
        } catch (t: Throwable) {
            _progress.value = null
            return "Scaricamento non riuscito: ${t.message ?: t.javaClass.simpleName}"
        }
        _progress.value = null
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // The authority must match a provider declared as "<packageName>.files".
            FileProvider.getUriForFile(app, "${app.packageName}.files", file)
        else Uri.fromFile(file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        return null
    }

    private fun download(u: AppUpdateInfo, dest: File) {
        // Pulisce gli altri bundle gia' scaricati.
        dir().listFiles()?.forEach { if (it.name != dest.name) it.delete() }
        val tmp = File(dest.path + ".tmp")
        val dg = MessageDigest.getInstance("SHA-256")
        val con = TlsCompat.open("$base/${u.file}") { app.resources.openRawResource(it.cytelin.pos.R.raw.extra_roots) }
        try {
            con.connectTimeout = 15_000
            con.readTimeout = 30_000
            if (con.responseCode != 200) error("errore ${con.responseCode}")
            con.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(65_536)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        done += n
                        // Aborts once more than 1024 bytes beyond the declared size arrive. With
                        // size 10,000,000, the download fails as soon as the total passes
                        // 10,001,024.
                        if (done > u.size + 1024L) error("file piu' grande del previsto") // cap
                        dg.update(buf, 0, n)
                        out.write(buf, 0, n)
                        // Clamped because up to 1024 extra bytes are tolerated.
                        _progress.value = "Scaricamento ${(done * 100 / u.size).coerceAtMost(100)}%"
                    }
                }
            }
        } finally { con.disconnect() }
        val hex = dg.digest().joinToString("") { "%02x".format(it) }
        // On a mismatch only the temporary file is removed, and dest is never touched.
        if (hex != u.sha256) {
            tmp.delete()
            error("il file scaricato non corrisponde (impronta diversa)")
        }
        // Made world-readable so an installer given a plain file Uri can read it.
        tmp.setReadable(true, false)
        // Because the rename happens only after verification, dest is written solely with content
        // whose digest matched.
        if (!tmp.renameTo(dest)) error("impossibile salvare il file")
        dest.setReadable(true, false)
    }

    /**
     * Produces lowercase hex in the same form as download. The comparison with the manifest value
     * is exact string equality.
     */
    private fun sha256(f: File): String {
        val dg = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { val b = ByteArray(65_536); while (true) { val n = it.read(b); if (n < 0) break; dg.update(b, 0, n) } }
        return dg.digest().joinToString("") { "%02x".format(it) }
    }
}
