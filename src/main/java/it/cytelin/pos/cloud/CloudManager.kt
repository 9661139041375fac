package it.cytelin.pos.cloud

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import it.cytelin.pos.R
import it.cytelin.pos.core.Lease
import it.cytelin.pos.core.License
import it.cytelin.pos.core.LicenseLevel
import it.cytelin.pos.core.LicenseView
import it.cytelin.pos.data.Repo
import it.cytelin.pos.data.Snapshot
import it.cytelin.pos.net.TlsCompat
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.UUID
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class CloudManager(internal val app: Application, private val repo: Repo) {
  private val prefs: SharedPreferences = app.getSharedPreferences("cloud", Context.MODE_PRIVATE)
  private val lock = Mutex()
  private var scope: CoroutineScope? = null
  private val _view = MutableStateFlow(LicenseView(LicenseLevel.NOT_ACTIVATED, "", emptyList(), null))
  val view: StateFlow<LicenseView> = _view
  private val _kioskEnabled = MutableStateFlow(false)
  val kioskEnabled: StateFlow<Boolean> = _kioskEnabled
  var sync: SyncEngine? = null

  internal fun str(key: String): String = prefs.getString(key, null) ?: ""
  private fun long(key: String): Long = prefs.getLong(key, 0L)

  // Indirizzo del portale: solo https, altrimenti quello predefinito.
  var url: String
    get() = str(P_URL).trim().trimEnd('/').takeIf { it.startsWith("https://") }
      ?: "https://api.pos-portal.example".trim().trimEnd('/')
    set(value) { prefs.edit().putString(P_URL, value.trim().trimEnd('/')).apply() }
  val activated: Boolean get() = !prefs.getString(P_TOKEN, null).isNullOrBlank()
  val lastCheckAt: Long get() = long(P_LAST_CHECK)
  val lastError: String get() = str(P_LAST_ERROR)

  var lease: Lease? = null
    private set

  init { refresh() }

  val deviceId: String
    get() {
      var id = prefs.getString(P_DEVICE_ID, null)
      if (id.isNullOrBlank()) {
        id = UUID.randomUUID().toString()
        prefs.edit().putString(P_DEVICE_ID, id).apply()
      }
      return id
    }

  private fun publicKey(): ByteArray? {
    val b64 = prefs.getString(P_PUBLIC_KEY, null).orEmpty()
    return if (b64.isBlank()) null else runCatching { License.base64(b64) }.getOrNull()
  }

  private fun storedLease(): Lease? {
    val p = prefs.getString(P_LEASE_PAYLOAD, null).orEmpty()
    val s = prefs.getString(P_LEASE_SIGNATURE, null).orEmpty()
    if (p.isBlank() || s.isBlank()) return null
    return verifiedLease(p, s, publicKey())
  }

  // Verifica firma + dispositivo: stessa regola per lease in archivio e appena ricevuto.
  private fun verifiedLease(payload: String, signature: String, key: ByteArray?): Lease? {
    key ?: return null
    val l = runCatching {
      val data = License.base64(payload)
      if (!License.verify(data, License.base64(signature), key)) return null
      parseLease(JSONObject(String(data, Charsets.UTF_8)))
    }.getOrNull() ?: return null
    return l.takeIf { it.deviceId == deviceId }
  }

  private fun safeNow(): Long {
    val t = License.effectiveNow(
      System.currentTimeMillis(),
      prefs.getLong(P_SERVER_TIME, 0),
      prefs.getLong(P_MAX_SEEN, 0)
    )
    prefs.edit().putLong(P_MAX_SEEN, t).apply()
    return t
  }

  fun refresh() {
    val l = storedLease()
    lease = l
    _kioskEnabled.value = l != null && l.kioskEnabled
    val base = License.evaluate(l, safeNow(), lastCheckAt)
    // Cassa non attivata: niente blocco, solo consultazione.
    _view.value = if (base.level == LicenseLevel.NOT_ACTIVATED)
      base.copy(
        level = LicenseLevel.READ_ONLY,
        title = "Cassa non attivata: solo consultazione"
      )
    else base
  }

  fun warningShownToday(): Boolean =
    prefs.getString(P_WARN_DAY, null) == License.formatDay(System.currentTimeMillis())
  fun markWarningShown() {
    prefs.edit().putString(P_WARN_DAY, License.formatDay(System.currentTimeMillis())).apply()
  }

  class Response(val code: Int, val body: JSONObject?) {
    // Testo dell'errore per l'utente.
    val error: String get() {
      if (code == 429 && errorCode.isNotBlank())
        return body?.optString("error").orEmpty().ifBlank { "Troppi tentativi: riprovare piu' tardi" }
      if (code == 429) return "Troppe richieste al portale: riprovare tra un minuto"
      if (errorCode == "FST_ERR_VALIDATION")
        return "Dati non accettati dal portale (controllare il codice)"
      return body?.optString("error").orEmpty()
    }
    // Codice macchina del portale (campo code): STORE_FULL, LOGIN_EXPIRED, ...
    val errorCode: String get() = body?.optString("code").orEmpty()
  }

  private suspend fun call(
    base: String,
    method: String,
    path: String,
    body: JSONObject? = null,
    auth: Boolean = false,
    authHeader: String? = null
  ): Response = withContext(Dispatchers.IO) {
    val conn = TlsCompat.open("$base$path") { app.resources.openRawResource(R.raw.extra_roots) }
    try {
      conn.requestMethod = method
      conn.connectTimeout = 15_000
      conn.readTimeout = if (auth) 60_000 else 30_000
      conn.setRequestProperty("Accept", "application/json")
      if (auth) conn.setRequestProperty("Authorization", "Bearer ${deviceId}.${str(P_TOKEN)}")
      // Token di accesso dell'account (ricerca negozi).
      else if (authHeader != null) conn.setRequestProperty("Authorization", authHeader)
      if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
      }
      val code = conn.responseCode
      val raw = (if (code >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes().toString(Charsets.UTF_8) }
      Response(code, runCatching { JSONObject(raw ?: "") }.getOrNull())
    } finally {
      conn.disconnect()
    }
  }

  // Download binario autenticato: il corpo viene letto solo a 200.
  internal suspend fun download(path: String): Pair<Int, ByteArray?> = withContext(Dispatchers.IO) {
    val conn = TlsCompat.open("${url}$path") { app.resources.openRawResource(R.raw.extra_roots) }
    try {
      conn.connectTimeout = 15_000
      conn.readTimeout = 30_000
      conn.setRequestProperty("Authorization", "Bearer ${deviceId}.${str(P_TOKEN)}")
      val code = conn.responseCode
      code to (if (code == 200) conn.inputStream.use { it.readBytes() } else null)
    } finally {
      conn.disconnect()
    }
  }

  // Invio binario autenticato; la risposta si legge come JSON.
  internal suspend fun upload(
    path: String,
    bytes: ByteArray,
    contentType: String
  ): Response = withContext(Dispatchers.IO) {
    val conn = TlsCompat.open("${url}$path") { app.resources.openRawResource(R.raw.extra_roots) }
    try {
      conn.requestMethod = "POST"
      conn.connectTimeout = 15_000
      conn.readTimeout = 60_000
      conn.doOutput = true
      conn.setRequestProperty("Accept", "application/json")
      conn.setRequestProperty("Authorization", "Bearer ${deviceId}.${str(P_TOKEN)}")
      conn.setRequestProperty("Content-Type", contentType)
      conn.setFixedLengthStreamingMode(bytes.size)
      conn.outputStream.use { it.write(bytes) }
      val code = conn.responseCode
      val raw = (if (code >= 400) conn.errorStream else conn.inputStream)
        ?.use { it.readBytes().toString(Charsets.UTF_8) }
      Response(code, runCatching { JSONObject(raw ?: "") }.getOrNull())
    } finally {
      conn.disconnect()
    }
  }

  // Chiamata API autenticata col bearer del dispositivo, come call() con auth=true.
  internal suspend fun api(method: String, path: String, body: JSONObject? = null): Response =
    call(url, method, path, body, auth = true)

  // Campi device-info: solo appVersion, androidVersion e model.
  private fun deviceInfo(b: JSONObject = JSONObject()) = b
    .put("appVersion", "0.8.3")
    .put("androidVersion", Build.VERSION.RELEASE ?: "")
    .put("model", listOf(Build.MANUFACTURER, Build.MODEL).filter { it.isNullOrBlank().not() }
      .joinToString(" ").take(120))

  // Messaggio amico dei problemi di rete/TLS (niente nomi di eccezioni Java all'utente).
  private fun networkMessage(e: Throwable): String = when (e) {
    is UnknownHostException ->
      "Portale non raggiungibile: controllare la connessione a internet e l'indirizzo del portale"
    is SocketTimeoutException -> "Il portale non risponde (tempo scaduto)"
    is ConnectException -> "Portale non raggiungibile (${e.message})"
    is SSLException ->
      "Collegamento sicuro non riuscito: ${e.message ?: e.javaClass.simpleName}"
    else -> e.message ?: e.javaClass.simpleName
  }

  private suspend fun accept(body: JSONObject, key: ByteArray?): String? {
    val leaseJson = body.optJSONObject("lease")
      ?: return "Risposta del portale senza conferma di licenza"
    val payload = leaseJson.optString("payload")
    val signature = leaseJson.optString("signature")
    val received = verifiedLease(payload, signature, key)
      ?: return "Conferma di licenza non valida (firma o dispositivo non corrispondenti)"
    val serverTime = received.serverTime.takeIf { it > 0 } ?: System.currentTimeMillis()
    prefs.edit()
      .putString(P_LEASE_PAYLOAD, payload)
      .putString(P_LEASE_SIGNATURE, signature)
      .putLong(P_SERVER_TIME, serverTime)
      .putLong(P_MAX_SEEN, serverTime)
      .putLong(P_LAST_CHECK, serverTime)
      .putBoolean(P_RESTORE, body.optBoolean("restoreAvailable", false))
      .putString(P_LAST_ERROR, "")
      .apply()
    restorePending.value = body.optBoolean("restoreAvailable", false)
    // Il tablet prende la modalita' del negozio dal portale.
    applyMode(received.mode)
    return null // ok
  }

  // Solo risto o retail; si scrive solo se cambia davvero.
  private suspend fun applyMode(mode: String) {
    if (mode != "risto" && mode != "retail") return
    val s = repo.settings.first()
    val current = s["mode"].ifBlank { "risto" }
    if (current != mode) repo.setSettings(mapOf("mode" to mode))
  }

  // Attivazione con codice a 12 caratteri, oppure con loginToken e negozio
  // scelti dopo l'accesso con account (in quel caso il codice non si controlla).
  suspend fun activate(
    portalUrl: String,
    code: String,
    replaceDeviceId: String? = null,
    choice: LoginChoice? = null
  ): ActivationResult = lock.withLock {
    val cloudUrl = portalUrl.trim().trimEnd('/')
    if (!cloudUrl.startsWith("https://"))
      return@withLock ActivationResult.Error("Indirizzo del portale non valido: deve iniziare con https://")
    val normalized = License.normalizeCode(code.orEmpty())
    if (choice == null && normalized.length != 12)
      return@withLock ActivationResult.Error("Il codice di attivazione ha 12 caratteri (es. ABCD-EFGH-JKLM)")
    try {
      // Chiave pubblica del portale: si salva insieme al token e torna com'era
      // se la licenza ricevuta non e' valida.
      val keyResponse = call(cloudUrl, "GET", "/device/public-key")
      val previousKey = keyResponse.body?.optString("raw").orEmpty()
      if (keyResponse.code != 200 || previousKey.isBlank())
        return@withLock ActivationResult.Error("Il portale non ha restituito la chiave di verifica (errore ${keyResponse.code})")
      val key = License.base64(previousKey)
      val body = deviceInfo(JSONObject().put("deviceId", deviceId))
        .apply { if (DEVICE_KIND == "kiosk") put("kind", "kiosk") }
        .apply {
          if (choice != null) put("loginToken", choice.loginToken).put("storeId", choice.storeId)
          else put("code", normalized)
        }
        .apply { replaceDeviceId?.let { put("replaceDeviceId", it) } }
      val r = call(cloudUrl, "POST", "/device/activate", body)
      when {
        r.code == 409 && r.errorCode == "STORE_FULL" -> ActivationResult.StoreFull(
          message = r.error,
          devices = (r.body?.optJSONArray("devices") ?: JSONArray()).let { a ->
            (0 until a.length()).map { i ->
              val d = a.getJSONObject(i)
              CloudDevice(
                id = d.optString("id"),
                name = d.optString("name"),
                model = d.optString("model").let { if (it == "null") "" else it },
                lastSeen = d.optString("lastSeenAt").let { if (it == "null") "" else it },
                kind = DEVICE_KIND
              )
            }
          }
        )
        r.code == 401 && r.errorCode == "LOGIN_EXPIRED" ->
          ActivationResult.Error("Accesso scaduto (dopo 10 minuti): accedere di nuovo")
        r.code !in 200..202 || r.body == null ->
          ActivationResult.Error(r.error.ifBlank { "Attivazione non riuscita (errore ${r.code})" })
        else -> {
          val token = r.body.optString("token")
          if (token.isBlank()) return@withLock ActivationResult.Error("Risposta del portale senza token")
          // Se la licenza ricevuta non e' valida le preferenze tornano esattamente com'erano.
          val priorSnapshot = prefs.all.toMap()
          val oldSite = lease?.storeId
          prefs.edit().putString(P_URL, cloudUrl).putString(P_TOKEN, token)
            .putString(P_PUBLIC_KEY, key.android64()).apply()
          val err = accept(r.body, key)
          if (err != null) {
            restore(priorSnapshot)
            return@withLock ActivationResult.Error(err)
          }
          refresh()
          // Attivazione in un negozio diverso: lo stato del sync precedente non vale piu'.
          if (lease?.storeId != oldSite) sync?.reset()
          val l = lease
          if (r.code == 202 || l?.status == "pending")
            ActivationResult.Pending("Richiesta di sostituzione inviata: l'assistenza deve approvarla. Intanto la cassa resta in sola consultazione.")
          else
            ActivationResult.Done("Cassa attivata: ${l?.storeName.orEmpty()} (${l?.tenantName.orEmpty()})")
        }
      }
    } catch (e: Throwable) {
      // errore di rete/TLS: mai il nome dell'eccezione Java all'utente
      ActivationResult.Error(networkMessage(e))
    }
  }

  private fun parseDevices(list: JSONArray?): List<CloudDevice> = (0 until (list?.length() ?: 0)).map { i ->
    val d = list!!.getJSONObject(i)
    CloudDevice(
      id = d.optString("id"),
      name = d.optString("name"),
      model = d.optString("model").let { if (it == "null") "" else it },
      lastSeen = d.optString("lastSeenAt").let { if (it == "null") "" else it },
      kind = d.optString("kind").ifBlank { "pos" }
    )
  }

  private fun parseStores(list: JSONArray?): List<CloudStore> = (0 until (list?.length() ?: 0)).map { i ->
    val s = list!!.getJSONObject(i)
    CloudStore(
      id = s.optString("id"),
      name = s.optString("name"),
      tenantName = s.optString("tenantName"),
      mode = s.optString("mode"),
      active = s.optBoolean("active", true),
      // postazioni per tipo: i POS scelgono dal proprio pool, i totem dal proprio
      maxDevices = if (DEVICE_KIND == "kiosk") s.optInt("kioskSeats", 0)
        else s.optInt("posSeats", s.optInt("maxDevices", 1)),
      // solo i dispositivi dello stesso tipo di questo
      devices = parseDevices(s.optJSONArray("devices")).filter { it.kind == DEVICE_KIND }
    )
  }.filter { it.maxDevices > 0 } // postazioni per un tipo mancanti o a zero: non offerte qui

  // Accesso con account: ritorna il loginToken e l'elenco dei negozi dell'account.
  suspend fun login(portalUrl: String, email: String, password: String, otp: String = ""): LoginResult {
    val cloudUrl = portalUrl.trim().trimEnd('/')
    if (!cloudUrl.startsWith("https://"))
      return LoginResult.Error("Indirizzo del portale non valido: deve iniziare con https://")
    if (email.isBlank() || password.isBlank())
      return LoginResult.Error("Scrivere email e password")
    try {
    val r = call(cloudUrl, "POST", "/device/login", JSONObject()
      .put("email", email.trim()).put("password", password).put("deviceId", deviceId)
      // solo le cifre dell'otp
      .apply { if (otp.isNotBlank()) put("otp", otp.filter(Char::isDigit)) })
    return when {
      r.code == 404 ->
        // accesso con account non disponibile sul portale
        LoginResult.Error("L'accesso con l'account non è ancora disponibile sul portale: usare il codice di attivazione")
      r.code == 200 && r.body != null -> {
        val user = r.body.optJSONObject("user") ?: JSONObject()
        val token = r.body.optString("loginToken")
        val mail = user.optString("email", email.trim())
        val role = user.optString("role")
        val stores = parseStores(r.body.optJSONArray("stores"))
        LoginResult.Ok(token, mail, role, stores)
      }
      r.code == 401 ->
        LoginResult.Error(r.error.ifBlank { "Email o password non corretti" })
      else -> LoginResult.Error(r.error.ifBlank {
        "Accesso non riuscito (errore ${r.code})"
      })
    }
    } catch (e: Throwable) {
      return LoginResult.Error(networkMessage(e))
    }
  }

  // Ricerca negozi per nome con lo stesso loginToken.
  // Ritorna (elenco, errore) senza mai far esplodere la coroutine.
  suspend fun searchStores(portalUrl: String, loginToken: String, query: String): Pair<List<CloudStore>, String?> = try {
    val q = URLEncoder.encode(query.trim(), "UTF-8")
    val r = call(portalUrl.trim().trimEnd('/'), "GET", "/device/login/stores?q=$q",
      authHeader = "Login $loginToken")
    if (r.code == 200 && r.body != null) parseStores(r.body.optJSONArray("stores")) to null
    else if (r.code == 401) emptyList<CloudStore>() to "Accesso scaduto (dopo 10 minuti): accedere di nuovo"
    else emptyList<CloudStore>() to r.error.ifBlank { "Ricerca non riuscita (errore ${r.code})" }
  } catch (t: Throwable) {
    emptyList<CloudStore>() to networkMessage(t)
  }

  private fun ByteArray.android64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

  // Riporta le preferenze ai valori salvati.
  private fun restore(values: Map<String, *>) {
    val back = prefs.edit().clear()
    for ((k, v) in values) {
      when (v) {
        is String -> back.putString(k, v)
        is Long -> back.putLong(k, v)
        is Boolean -> back.putBoolean(k, v)
        is Int -> back.putInt(k, v)
      }
    }
    back.apply()
  }

  // Controllo della licenza sul portale: null se tutto ok, altrimenti il motivo.
  suspend fun check(): String? = lock.withLock {
    if (!activated) return@withLock "Cassa non attivata"
    val key = publicKey() ?: return@withLock "Chiave di verifica mancante: ripetere l'attivazione"
    val err = try {
      prefs.edit().putLong(P_LAST_ATTEMPT, System.currentTimeMillis()).apply()
      val r = call(url, "POST", "/device/check", deviceInfo(), true)
      when {
        r.code == 200 && r.body != null -> accept(r.body, key)
        // revoca o dispositivo rimosso: va ripetuta l'attivazione
        r.code == 401 -> "La cassa non e' piu' riconosciuta dal portale: ripetere l'attivazione con un nuovo codice"
        else -> r.error.ifBlank { "Controllo non riuscito (errore ${r.code})" }
      }
    } catch (t: Throwable) {
      networkMessage(t)
    }
    err?.let { prefs.edit().putString(P_LAST_ERROR, it).apply() }
    refresh()
    err
  }

  // Cicli in background: controllo licenza ogni mezz'ora e compiti al minuto.
  fun start(scope: CoroutineScope): Job {
    val job = scope.launch {
      this@CloudManager.scope = scope
      delay(5_000)
      while (true) {
        // controllo sul portale al massimo ogni CHECK_EVERY_MS
        if (activated && System.currentTimeMillis() - long(P_LAST_ATTEMPT) >= CHECK_EVERY_MS) {
          val err = check()
          // controllo riuscito: invio dello stato
          if (err == null) pushState()
        } else refresh()
        delay(30 * 60_000L)
      }
    }
    // Tick al minuto: controllo fitto delle casse in attesa e avanzamento del sync.
    scope.launch {
      delay(20_000)
      sync?.refreshView()
      while (true) {
        runCatching { minuteTasks() }
        sync?.takeIf { canSend() && it.due() }?.sync()
        delay(60_000)
      }
    }
    return job
  }

  private suspend fun minuteTasks() {
    if (!activated) return
    val now = System.currentTimeMillis()
    // Cassa pending: ogni 2 min il portale puo' averla approvata.
    if (lease?.status == "pending" && now - long(P_LAST_ATTEMPT) >= PENDING_CHECK_MS)
      if (check() != null) return // licenza non valida: inutile inviare lo stato
    if (restoreAvailable) return // in attesa di ripristino: niente stato sopra uno zero locale
    // Copia modificata da almeno un minuto: invio best-effort.
    val changed = snapshotChangedAt
    if (changed > 0 && now - changed >= 60_000 && canSend()) {
      snapshotChangedAt = 0
      if (pushState() != null) snapshotChangedAt = now // invio fallito: si riprova piu' avanti
    }
  }

  @Volatile private var snapshotChangedAt = 0L
  // Le modifiche alle tabelle della copia segnano lo stato come da inviare.
  init { repo.observeSnapshotTables { snapshotChangedAt = System.currentTimeMillis() } }

  val restorePending = MutableStateFlow(prefs.getBoolean(P_RESTORE, false))
  val restoreAvailable: Boolean get() = prefs.getBoolean(P_RESTORE, false)
  val lastSyncAt: Long get() = long(P_SYNC_AT)
  val lastSnapshotAt: Long get() = long(P_SNAPSHOT_AT)
  fun canSync(): Boolean = canSend()

  private fun setRestore(value: Boolean) {
    prefs.edit().putBoolean(P_RESTORE, value).apply()
    restorePending.value = value
  }

  private fun canSend(): Boolean {
    if (!activated) return false
    val l = lease ?: return false
    return l.status !in setOf("pending", "replaced", "revoked")
  }

  private val stateLock = Mutex()

  // Serializzato sotto lock con ripristino e rinuncia al ripristino.
  // withSnapshot=false pubblica solo i contatori.
  // force: copia piena incondizionata.
  // Ritorna null su successo, altrimenti il motivo per l'utente.
  suspend fun pushState(withSnapshot: Boolean = true, force: Boolean = false): String? = stateLock.withLock {
    if (!canSend()) return@withLock if (activated) null else "Cassa non attivata"
    val err = try {
      val counters = repo.localCounters()
      val body = JSONObject().put("counters", counters)
      var fp = ""
      if (withSnapshot && !restoreAvailable) {
        val snap = repo.exportSnapshot("0.8.3")
        fp = Snapshot.fingerprint(snap)
        // Copia piena solo se cambiata, se l'ultima ha piu' di 24 ore o se forzata.
        val dueByTime = System.currentTimeMillis() - long(P_SNAPSHOT_AT) > 24 * 3600_000L
        if (force || dueByTime || fp != str(P_SNAPSHOT_FP)) body.put("settings", snap)
        else fp = "" // nessuna copia nel body: non aggiornare il fingerprint
      }
      val r = call(url, "PUT", "/device/state", body, auth = true)
      when {
        r.code == 200 && r.body != null -> {
          r.body.optJSONObject("counters")?.let { repo.adoptCounters(it) }
          val now = System.currentTimeMillis()
          prefs.edit().putLong(P_SYNC_AT, now)
            .also { if (fp.isNotEmpty()) it.putString(P_SNAPSHOT_FP, fp).putLong(P_SNAPSHOT_AT, now) }.apply()
          null
        }
        // 413 = limite del portale: messaggio in termini umani (niente "errore 413").
        r.code == 413 -> "Copia troppo grande per il portale"
        // 403: non e' un errore da mostrare a ogni ciclo
        r.code == 403 -> null
        else -> r.error.ifBlank { "Invio della copia non riuscito (errore ${r.code})" }
      }
    } catch (t: Throwable) {
      networkMessage(t)
    }
    prefs.edit().putString(P_SYNC_ERROR, err.orEmpty()).apply()
    err
  }

  val lastSyncError: String get() = str(P_SYNC_ERROR)

  // Invio dei soli contatori, senza la copia delle impostazioni.
  fun pushCountersSoon() {
    val sc = scope ?: return
    sc.launch { pushState(withSnapshot = false) }
  }

  // Ripristino dalla copia sul portale: prima impostazioni e contatori, poi i
  // documenti a pagine, infine la conferma al portale. Un nuovo tentativo riprende
  // dalle fasi gia' fatte.
  suspend fun restore(): Pair<Boolean, String> = stateLock.withLock {
    if (!canSend()) return@withLock false to "Cassa non attiva sul portale"
    // Un conto aperto blocca il ripristino: la copia sostituisce tavoli e catalogo.
    if (repo.openLineCount() > 0) return@withLock false to
      "Prima chiudere o annullare i conti aperti: il ripristino sostituisce tavoli e catalogo"
    try {
      var rows = -1
      if (!prefs.getBoolean(P_RESTORE_SNAP_DONE, false)) {
        val r = call(url, "GET", "/device/restore", auth = true)
        when (r.code) {
          200, 404 -> {}
          else -> return@withLock false to r.error.ifBlank { "Ripristino non riuscito (errore ${r.code})" }
        }
        val snapshot = if (r.code == 200) r.body?.optJSONObject("settings") else null
        if (snapshot != null) {
          val engine = sync
          rows = if (engine != null) engine.restoring { repo.importSnapshot(snapshot) }
            else repo.importSnapshot(snapshot)
        }
        r.body?.optJSONObject("counters")?.let { repo.adoptCounters(it) }
        prefs.edit().putBoolean(P_RESTORE_SNAP_DONE, true).putInt(P_RESTORE_ROWS, rows).apply()
      }
      // Documenti a pagine, col cursore salvato dopo ogni pagina.
      var docsDone = prefs.getInt(P_RESTORE_DOCS, 0)
      var cursor = str(P_RESTORE_CURSOR)
      while (true) {
        val after = if (cursor.isNotEmpty()) "&after=${URLEncoder.encode(cursor, "UTF-8")}" else ""
        val p = call(url, "GET", "/device/restore/docs?limit=$DOCS_PAGE$after", auth = true)
        if (p.code == 404) break // portale senza documenti da ripristinare
        if (p.code != 200 || p.body == null) {
          val why = p.error.ifBlank { "errore ${p.code}" }
          return@withLock false to
            "Ripristino dei documenti interrotto ($docsDone ricevuti): $why. Riprova da solo tra un minuto."
        }
        val docs = p.body.optJSONArray("documents") ?: JSONArray()
        docsDone += repo.importDocs((0 until docs.length()).map { docs.getJSONObject(it) })
        cursor = if (p.body.isNull("next")) "" else p.body.optString("next")
        prefs.edit().putInt(P_RESTORE_DOCS, docsDone).putString(P_RESTORE_CURSOR, cursor).apply()
        if (cursor.isEmpty() || docs.length() == 0) break
      }
      val d = call(url, "POST", "/device/restore/done", JSONObject(), auth = true)
      if (d.code != 200)
        return@withLock false to d.error.ifBlank { "Ripristino: conferma al portale non riuscita (errore ${d.code})" }
      // completamento confermato dal portale: si scarta lo stato del ripristino
      val savedRows = prefs.getInt(P_RESTORE_ROWS, -1)
      prefs.edit()
        .putString(P_SNAPSHOT_FP, "") // prossimo invio = copia piena della cassa ripristinata
        .remove(P_RESTORE_SNAP_DONE).remove(P_RESTORE_ROWS)
        .remove(P_RESTORE_DOCS).remove(P_RESTORE_CURSOR)
        .apply()
      setRestore(false)
      val parti = buildList {
        if (savedRows >= 0) add("impostazioni, stampanti e $savedRows voci di archivio")
        if (docsDone > 0) add("$docsDone documenti")
      }
      true to (if (parti.isEmpty()) "Ripristinate le numerazioni. "
        else "Ripristino completato: ${parti.joinToString(", ")}. ") +
        "Le numerazioni continuano da quelle della cassa sostituita."
    } catch (t: Throwable) {
      false to networkMessage(t)
    }
  }

  // Rinuncia al ripristino: si prendono solo le numerazioni dal portale e si
  // conferma, restano le impostazioni di questo tablet.
  suspend fun skipRestore(): Pair<Boolean, String> = stateLock.withLock {
    if (!canSend()) return@withLock false to "Cassa non attiva sul portale"
    try {
      val r = call(url, "GET", "/device/restore", auth = true)
      when (r.code) {
        200 -> r.body?.optJSONObject("counters")?.let { repo.adoptCounters(it) }
        // nessuna copia sul portale: nulla da prendere, ma si conferma lo stesso
        404 -> {}
        else -> return@withLock false to r.error.ifBlank { "Portale non raggiungibile (errore ${r.code})" }
      }
      val d = call(url, "POST", "/device/restore/done", JSONObject(), auth = true)
      if (d.code != 200)
        return@withLock false to d.error.ifBlank { "Conferma al portale non riuscita (errore ${d.code})" }
      prefs.edit()
        .putString(P_SNAPSHOT_FP, "")
        .remove(P_RESTORE_SNAP_DONE).remove(P_RESTORE_ROWS)
        .remove(P_RESTORE_DOCS).remove(P_RESTORE_CURSOR)
        .apply()
      setRestore(false)
      // le impostazioni di questo tablet vanno inviate al portale
      snapshotChangedAt = System.currentTimeMillis()
      true to "Ripristino non eseguito: restano le impostazioni di questo tablet. " +
        "Le numerazioni continuano da quelle della cassa sostituita."
    } catch (t: Throwable) {
      false to networkMessage(t)
    }
  }

  private companion object {
    const val P_URL = "url"
    const val P_TOKEN = "token"
    const val P_DEVICE_ID = "device_id"
    const val P_PUBLIC_KEY = "public_key"
    const val P_LEASE_PAYLOAD = "lease_payload"
    const val P_LEASE_SIGNATURE = "lease_signature"
    const val P_SERVER_TIME = "server_time"
    const val P_MAX_SEEN = "max_seen"
    const val P_LAST_CHECK = "last_check"
    const val P_LAST_ERROR = "last_error"
    const val P_WARN_DAY = "warn_day"
    const val P_RESTORE = "restore_available"
    // stato del ripristino in corso: un nuovo tentativo riprende da qui
    const val P_RESTORE_SNAP_DONE = "restore_snapshot_done"
    const val P_RESTORE_ROWS = "restore_rows"
    const val P_RESTORE_DOCS = "restore_docs"
    const val P_RESTORE_CURSOR = "restore_cursor"
    const val P_LAST_ATTEMPT = "last_attempt"
    const val CHECK_EVERY_MS = 6 * 3_600_000L
    const val PENDING_CHECK_MS = 2 * 60_000L
    const val P_SYNC_AT = "sync_at"
    const val P_SYNC_ERROR = "sync_error"
    const val DOCS_PAGE = 100
    // fingerprint e ora dell'ultima copia inviata
    const val P_SNAPSHOT_FP = "snapshot_fp"
    const val P_SNAPSHOT_AT = "snapshot_at"
  }
}
