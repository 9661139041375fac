/*
 * Stand-in for the public certificate authority behind the portal's and the update server's HTTPS
 * certificates. It makes, once per JVM, a key pair and a self-signed certificate for 127.0.0.1 at
 * run time (nothing is shipped), gives the servers their TLS context, and makes the run trust the
 * certificate the way the app's code allows: through the JVM's trust store, which TlsCompat takes
 * as the system roots when Android's own store is missing.
 */
package stubs

import it.cytelin.pos.net.TlsCompat
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.ExtensionsGenerator
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator

object LocalTls {
    private const val PASS = "stand-in"
    private const val PROP = "stubs.tls.keystore"

    /** Key and certificate of this run; the file's path is kept in a system property. */
    private val keys: KeyStore by lazy {
        synchronized(System.getProperties()) {
            val ks = KeyStore.getInstance("PKCS12")
            val known = System.getProperty(PROP)?.let(::File)?.takeIf { it.exists() }
            if (known != null) known.inputStream().use { ks.load(it, PASS.toCharArray()) }
            else {
                ks.load(null, null)
                val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
                ks.setKeyEntry("server", kp.private, PASS.toCharArray(), arrayOf(selfSigned(kp)))
                val f = File.createTempFile("stand-in-tls", ".p12").apply { deleteOnExit() }
                f.outputStream().use { ks.store(it, PASS.toCharArray()) }
                System.setProperty(PROP, f.path)
            }
            ks
        }
    }

    private fun selfSigned(kp: java.security.KeyPair): X509Certificate {
        val name = X500Name("CN=127.0.0.1, O=stand-in")
        val alg = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
        val now = System.currentTimeMillis()
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(BigInteger.valueOf(now)))
            setIssuer(name); setSubject(name); setSignature(alg)
            setStartDate(Time(Date(now - 3_600_000L))); setEndDate(Time(Date(now + 7 * 86_400_000L)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.public.encoded))
            setExtensions(ExtensionsGenerator().apply {
                addExtension(Extension.basicConstraints, true, BasicConstraints(true))
                addExtension(Extension.subjectAlternativeName, false,
                    GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
            }.generate())
        }.generateTBSCertificate()
        val sig = Signature.getInstance("SHA256withRSA").apply {
            initSign(kp.private); update(tbs.getEncoded(ASN1Encoding.DER))
        }.sign()
        val der = DERSequence(ASN1EncodableVector().apply { add(tbs); add(alg); add(DERBitString(sig)) })
            .getEncoded(ASN1Encoding.DER)
        return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
    }

    val certificate: X509Certificate get() = keys.getCertificate("server") as X509Certificate

    /** TLS context of the stand-in servers (JDK provider). */
    fun serverContext(): SSLContext {
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, PASS.toCharArray()) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
    }

    /**
     * The JVM's trust store becomes this certificate. TlsCompat builds its trust once per process
     * and may have built it before this run's servers started, so it is built again on next use.
     */
    fun trustInThisRun() = synchronized(System.getProperties()) {
        val cert = certificate
        val path = System.getProperty(PROP) + ".trust"
        if (!File(path).exists()) {
            val ts = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", cert) }
            File(path).apply { deleteOnExit() }.outputStream().use { ts.store(it, PASS.toCharArray()) }
        }
        if (System.getProperty("javax.net.ssl.trustStore") != path) {
            System.setProperty("javax.net.ssl.trustStore", path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        }
        TlsCompat::class.java.getDeclaredField("factory").apply { isAccessible = true }.set(TlsCompat, null)
    }
}
