/*
 * Manages this device's EC key and certificate, the stored peer certificates, and TLS socket
 * setup. initialiseCertificate must run before anything reads certificate or privateKey or builds
 * a context, since both are lateinit. The own key and certificate live Base64-encoded in default
 * shared preferences. Peer certificates live in each peer's own file from
 * Device.devicePreferences, so clearing that file on unpair also drops the certificate. Each
 * getSslSocket call builds a fresh SSLContext from the own key and layers TLS over an already
 * connected socket.
 */
package org.alvevex.kdeconnect.Helpers.SecurityHelpers

import android.content.Context
import android.util.Base64
import androidx.preference.PreferenceManager
import java.math.BigInteger
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.Helpers.DeviceHelper
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * This device's key and self-signed certificate, the certificates of paired peers, and TLS sockets.
 *
 * TLS accepts any peer certificate: trust comes from pairing, so the links compare a paired peer's
 * certificate with the stored one after the handshake.
 */
object SslHelper {
    private const val KEY_PRIVATE = "privateKey"
    private const val KEY_CERTIFICATE = "certificate"
    /**
     * Same text as KEY_CERTIFICATE but kept in the per-device files, not the default one, so the
     * two do not collide.
     */
    private const val KEY_DEVICE_CERTIFICATE = "certificate"

    lateinit var certificate: X509Certificate
        private set
    lateinit var privateKey: PrivateKey
        private set

    /** Loads this device's key and certificate, making them on first use. */
    @JvmStatic
    @Synchronized
    fun initialiseCertificate(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val storedKey = prefs.getString(KEY_PRIVATE, null)
        val storedCertificate = prefs.getString(KEY_CERTIFICATE, null)
        // Both must be stored; if either is missing, a new pair replaces both and the certificate
        // peers have stored no longer matches.
        if (storedKey != null && storedCertificate != null) {
            // The key is stored as PKCS#8 and the certificate as DER, the forms their encoded
            // properties produce.
            privateKey = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(decode(storedKey)))
            certificate = parseCertificate(decode(storedCertificate))
            return
        }
        val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // The subject CN is this device's id, made by getDeviceId if it does not exist yet.
        val name = X500Name("CN=" + DeviceHelper.getDeviceId(context))
        val now = System.currentTimeMillis()
        // Self-signed (issuer equals subject), serial 1, valid from one year before now until ten
        // years after.
        val builder = JcaX509v3CertificateBuilder(
            name, BigInteger.ONE, Date(now - YEAR_MS), Date(now + 10 * YEAR_MS), name, keyPair.public,
        )
        val signer = JcaContentSignerBuilder("SHA256withECDSA").setProvider(BouncyCastleProvider()).build(keyPair.private)
        privateKey = keyPair.private
        certificate = JcaX509CertificateConverter().getCertificate(builder.build(signer))
        prefs.edit()
            .putString(KEY_PRIVATE, encode(privateKey.encoded))
            .putString(KEY_CERTIFICATE, encode(certificate.encoded))
            .apply()
    }

    @JvmStatic
    fun isCertificateStored(context: Context, deviceId: String): Boolean =
        Device.devicePreferences(context, deviceId).contains(KEY_DEVICE_CERTIFICATE)

    @JvmStatic
    @Throws(CertificateException::class)
    fun getDeviceCertificate(context: Context, deviceId: String): X509Certificate {
        // Throws CertificateException when none is stored; parsing can also throw for corrupt
        // data.
        val stored = Device.devicePreferences(context, deviceId).getString(KEY_DEVICE_CERTIFICATE, null)
            ?: throw CertificateException("No certificate stored for $deviceId")
        return parseCertificate(decode(stored))
    }

    @JvmStatic
    fun storeDeviceCertificate(context: Context, deviceId: String, certificate: X509Certificate) {
        Device.devicePreferences(context, deviceId).edit()
            .putString(KEY_DEVICE_CERTIFICATE, encode(certificate.encoded))
            .apply()
    }

    @JvmStatic
    fun parseCertificate(bytes: ByteArray): X509Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(bytes.inputStream()) as X509Certificate

    @JvmStatic
    fun getSslContext(): SSLContext {
        // An in-memory key store holding only the own key under alias "key" with an empty password
        // and a one-certificate chain.
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setKeyEntry("key", privateKey, CharArray(0), arrayOf(certificate))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, CharArray(0)) }.keyManagers
        // trustAll accepts any chain, so the pairing check described above is the only certificate
        // check.
        return SSLContext.getInstance("TLS").apply { init(keyManagers, arrayOf(trustAll), SecureRandom()) }
    }

    /** Wraps [socket] in TLS; the server side asks for the client's certificate. The handshake is not started. */
    @JvmStatic
    fun getSslSocket(socket: Socket, isClient: Boolean): SSLSocket {
        // The host name the layered socket reports; "peer" when the socket has no address.
        val host = socket.inetAddress?.hostAddress ?: "peer"
        // autoClose is true, so closing the TLS socket also closes the underlying socket.
        return (getSslContext().socketFactory.createSocket(socket, host, socket.port, true) as SSLSocket).apply {
            useClientMode = isClient
            // The server requires a client certificate, so both ends get the peer's certificate to
            // compare after the handshake.
            if (!isClient) needClientAuth = true
        }
    }

    private val trustAll = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private const val YEAR_MS = 365L * 24 * 60 * 60 * 1000

    /**
     * NO_WRAP keeps each value on one line for storage in preferences.
     */
    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun decode(text: String) = Base64.decode(text, Base64.NO_WRAP)
}
