/*
 * Builds TLS socket factories and HTTP connections that trust a key store combining the platform's
 * root certificates with certificates supplied by the caller as PEM text, and keeps diagnostics
 * about the latest handshake. socketFactory calls trustStore once and wraps every X509 trust
 * manager in RecordingTrustManager. It then wraps the context's factory in ModernSocketFactory and
 * caches the result for all later callers. open attaches that shared factory to HTTPS connections.
 * During each server handshake, RecordingTrustManager overwrites lastChain; chainSummary reads it
 * and resetDiagnostics clears it, while describe formats failures on its own.
 */
package it.cytelin.pos.net

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Costruisce connessioni TLS con un trust store dedicato.
 *
 *  - Il trust store contiene le root di sistema **più** i certificati PEM forniti dal chiamante.
 *  - Come provider TLS si usa Conscrypt se disponibile, altrimenti il provider di default.
 *  - I socket creati sono limitati a TLS 1.2/1.3 e, per i socket Conscrypt, ricevono l'SNI.
 *  - L'ultima catena presentata dal server viene registrata per la diagnostica.
 */
object TlsCompat {

    /**
     * Holds the result of socketFactory. It is volatile so the first, unlocked check in
     * socketFactory sees a fully built factory published by another thread.
     */
    @Volatile private var factory: SSLSocketFactory? = null

    /**
     * Quanti certificati extra (dai PEM forniti) sono stati inseriti nel trust store
     * (calcolato in [trustStore]). `-1` finché il trust store non è stato costruito; `0` =
     * nessun certificato valido trovato; `>0` = PEM caricato correttamente.
     */
    @Volatile var extraLoaded: Int = -1
        private set

    /**
     * Ultima catena di certificati presentata dal server, prima della validazione PKIX.
     * Popolata dal [RecordingTrustManager]; consumata da [chainSummary] per diagnostica.
     */
    @Volatile var lastChain: List<X509Certificate> = emptyList()
        private set

    /**
     * Costruisce un KeyStore di *trust* che unifica:
     *  - root di sistema: le ancore dell'`AndroidCAStore` (escluse quelle con alias `user:`),
     *    con alias `sys:<alias>`;
     *  - fallback JVM default: se l'`AndroidCAStore` non è leggibile, le ancore dei trust manager
     *    di default, con alias `jvm:N`;
     *  - root custom: certificati estratti dal PEM restituito da [extraRoots], con alias `extra:N`.
     */
    private fun trustStore(extraRoots: () -> InputStream): KeyStore {
        val ks = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with nulls creates an empty in-memory store. Without this step,
        // setCertificateEntry would throw.
        ks.load(null, null)
        // 1) root di sistema dall'AndroidCAStore (solo quelle non aggiunte dall'utente).
        runCatching {
            // Any failure while opening or reading this store, such as the store type being
            // unavailable, goes to onFailure and switches to the JVM defaults below.
            val system = KeyStore.getInstance("AndroidCAStore")
            system.load(null, null)
            val aliases = system.aliases()
            while (aliases.hasMoreElements()) {
                val a = aliases.nextElement()
                // Le CA aggiunte dall'utente (alias user:N) vengono escluse.
                if (a.startsWith("user:")) continue
                val cert = system.getCertificate(a)
                if (cert != null) ks.setCertificateEntry("sys:$a", cert)
            }
        }.onFailure {
            // Fallback puramente JVM: ancore dei trust manager di default.
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                // Passing a null key store makes the factory use the runtime's default trust
                // anchors.
                init(null as KeyStore?)
            }
            tmf.trustManagers.filterIsInstance<X509TrustManager>().forEach { tm ->
                tm.acceptedIssuers.forEachIndexed { i, cert -> ks.setCertificateEntry("jvm:$i", cert) }
            }
        }
        // 2) PEM custom forniti dal chiamante; i blocchi non validi vengono ignorati.
        val cf = CertificateFactory.getInstance("X.509")
        // The supplier is called and closed only here, which happens only while the shared factory
        // is first built. Later calls to socketFactory ignore their extraRoots argument.
        val pem = extraRoots().use { it.readBytes().toString(Charsets.US_ASCII) }
        // The lazy quantifier ends each match at the nearest END marker, so a bundle of several
        // certificates gives one match per block.
        val regex = Regex("-----BEGIN CERTIFICATE-----[\\s\\S]*?-----END CERTIFICATE-----")
        var i = 0
        for (m in regex.findAll(pem)) {
            // A block that fails to parse is skipped without advancing i, so aliases stay
            // consecutive. For example, four blocks with the second one malformed give extra:0 to
            // extra:2 and extraLoaded 3.
            runCatching { cf.generateCertificate(m.value.byteInputStream(Charsets.US_ASCII)) }
                .getOrNull()?.let { ks.setCertificateEntry("extra:$i", it); i++ }
        }
        // Always set once the store is built, even to 0 when no block parsed. This is what moves
        // it off the -1 initial value.
        extraLoaded = i
        return ks
    }

    /**
     * SSLSocketFactory condivisa (cached). Usa Conscrypt come provider se disponibile e
     * il nostro trust store con le CA custom aggiunte.
     */
    fun socketFactory(extraRoots: () -> InputStream): SSLSocketFactory {
        // The fast path skips the lock once the factory exists. The repeated check inside the lock
        // stops two threads that both saw null from each building a factory.
        factory?.let { return it }
        synchronized(this) {
            factory?.let { return it }

            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // Validation relies only on the merged store, so a certificate absent from it fails
            // even if the platform would accept it.
            tmf.init(trustStore(extraRoots))

            // Conscrypt come provider; se non è disponibile si usa il provider di default.
            val provider = runCatching { org.conscrypt.Conscrypt.newProvider() }.getOrNull()
            // runCatching catches any Throwable, so a missing Conscrypt class also leaves provider
            // null and falls back to the default TLS provider.
            val ctx = if (provider != null) SSLContext.getInstance("TLS", provider)
                      else SSLContext.getInstance("TLS")

            // Ogni X509TrustManager viene avvolto per registrare la catena del server.
            val recording = tmf.trustManagers.map { tm ->
                if (tm is X509TrustManager) RecordingTrustManager(tm) else tm
            }.toTypedArray()
            // No key managers are given, so the client presents no certificate of its own. A null
            // random source lets the context pick its default.
            ctx.init(null, recording, null)

            return ModernSocketFactory(ctx.socketFactory).also { factory = it }
        }
    }

    /** Apre una connessione verso [url] già configurata col trust store dedicato. */
    fun open(url: String, extraRoots: () -> InputStream): HttpURLConnection {
        // Plain http URLs are returned unconfigured. Only HTTPS connections get the shared
        // factory, which is built on first use.
        val conn = URL(url).openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection) {
            conn.sslSocketFactory = socketFactory(extraRoots)
        }
        return conn
    }

    /** Resetta la catena catturata dall'ultimo handshake. */
    fun resetDiagnostics() { lastChain = emptyList() }

    /**
     * Sintesi leggibile dell'ultima catena di certificati del server:
     *   `<soggetto> ← <soggetto> ← firmato da: <emittente dell'ultimo certificato>`.
     * Stringa vuota se nessuna catena è stata registrata.
     */
    fun chainSummary(): String {
        val chain = lastChain.takeIf { it.isNotEmpty() } ?: return ""
        // Each subject is shortened by cn: "CN=host,O=Org" gives "host", and "O=Org,C=IT" gives
        // "Org". For a leaf CN=a, intermediate CN=b and issuer CN=c, the result is "a ← b ←
        // firmato da: c".
        val trail = chain.joinToString(" ← ") { cn(it.subjectX500Principal.name) }
        val issuerName = chain.last().issuerX500Principal.name
        return "$trail ← firmato da: ${cn(issuerName)}"
    }

    /** Estrae il CN dal DN; in mancanza l'O; altrimenti restituisce il DN intero. */
    private fun cn(dn: String): String =
        Regex("(?:^|,)\\s*CN=([^,]+)").find(dn)?.groupValues?.get(1)?.trim()
            ?: Regex("(?:^|,)\\s*O=([^,]+)").find(dn)?.groupValues?.get(1)?.trim()
            ?: dn

    /**
     * Trasforma un'eccezione (con al massimo 4 livelli di cause) in una riga leggibile
     * "Classe: messaggio ← Classe: messaggio", senza righe duplicate.
     */
    fun describe(t: Throwable): String {
        val parts = mutableListOf<String>()
        var cur: Throwable? = t
        var safety = 0
        // The safety counter stops the walk after four throwables, which also bounds cause cycles
        // longer than one step.
        while (cur != null && safety++ < 4) {
            parts += "${cur.javaClass.simpleName}: ${cur.message.orEmpty()}".trim()
            // A throwable that names itself as its own cause ends the walk here.
            cur = cur.cause?.takeIf { it !== cur }
        }
        // distinct drops repeated entries. An IOException "x" that wraps another IOException "x"
        // appears only once.
        return parts.distinct().joinToString(" ← ")
    }

    /**
     * Delegante che limita i protocolli di [SSLSocket] a TLS 1.2/1.3 e, per i socket Conscrypt,
     * imposta l'SNI quando l'host è noto.
     */
    private class ModernSocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {
        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

        /**
         * Every createSocket overload passes through here, so all sockets from the shared factory
         * get the same protocol and SNI settings.
         */
        private fun tune(s: Socket, host: String?): Socket {
            if (s is SSLSocket) {
                // Solo TLS 1.2/1.3, se supportati dal socket.
                val protos = s.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }
                // If the socket supports neither TLS 1.2 nor TLS 1.3, it keeps its own enabled
                // protocols instead of getting an empty list.
                if (protos.isNotEmpty()) s.enabledProtocols = protos.toTypedArray()
                // SNI: con Conscrypt va impostato sul socket.
                if (host != null) runCatching {
                    // The hostname is set only on Conscrypt sockets. Any error here, including
                    // Conscrypt being absent, is swallowed so the socket is still returned.
                    if (org.conscrypt.Conscrypt.isConscrypt(s)) org.conscrypt.Conscrypt.setHostname(s, host)
                }
            }
            return s
        }

        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean) =
            tune(delegate.createSocket(s, host, port, autoClose), host)
        override fun createSocket(host: String, port: Int) =
            tune(delegate.createSocket(host, port), host)
        override fun createSocket(host: String, port: Int, localHost: java.net.InetAddress, localPort: Int) =
            tune(delegate.createSocket(host, port, localHost, localPort), host)
        /**
         * The address-only overloads have no host name, so tune receives null and no SNI is set.
         */
        override fun createSocket(host: java.net.InetAddress, port: Int) =
            tune(delegate.createSocket(host, port), null)
        override fun createSocket(address: java.net.InetAddress, port: Int, localAddress: java.net.InetAddress, localPort: Int) =
            tune(delegate.createSocket(address, port, localAddress, localPort), null)
    }

    /**
     * Wrapper di [X509TrustManager] che cattura la catena di certificati ricevuta nell'handshake
     * server **prima** della validazione PKIX. La espone via [lastChain] per la diagnostica
     * ([chainSummary]). Delegando poi in trasparenza al trust manager reale, non
     * cambia il comportamento operativo del client.
     */
    private class RecordingTrustManager(private val delegate: X509TrustManager) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
            delegate.checkClientTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            // The chain is recorded before delegating, so lastChain keeps it even when validation
            // then throws. It is shared by every connection, so the most recent handshake
            // overwrites it.
            lastChain = chain.toList()
            delegate.checkServerTrusted(chain, authType)
        }

        /**
         * Returns the delegate's accepted issuers unchanged, so the wrapper offers exactly the
         * same trust anchors.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
    }
}
