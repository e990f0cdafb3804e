/*
 * Holds a peer's identity and converts it to and from the identity packet sent over a link.
 * toIdentityPacket writes every field except the certificate; fromIdentityPacket reads the fields
 * back and attaches a certificate the caller passes in. getOwn builds this device's identity from
 * DeviceHelper, PluginFactory and SslHelper.
 */
package org.alvevex.kdeconnect

import android.content.Context
import java.security.cert.X509Certificate
import org.alvevex.kdeconnect.Helpers.DeviceHelper
import org.alvevex.kdeconnect.Helpers.SecurityHelpers.SslHelper
import org.alvevex.kdeconnect.Plugins.PluginFactory

/**
 * The identity a link carries: who the peer is and what it can send and receive.
 */
data class DeviceInfo(
    val id: String,
    val name: String,
    val type: DeviceType,
    val protocolVersion: Int,
    val incomingCapabilities: Set<String>,
    val outgoingCapabilities: Set<String>,
    val certificate: X509Certificate? = null,
) {
    /**
     * Capability sets go out as lists, in the sets' iteration order.
     */
    fun toIdentityPacket(): NetworkPacket = NetworkPacket(NetworkPacket.PACKET_TYPE_IDENTITY).apply {
        set("deviceId", id)
        set("deviceName", name)
        set("deviceType", type.toString())
        set("protocolVersion", protocolVersion)
        set("incomingCapabilities", incomingCapabilities.toList())
        set("outgoingCapabilities", outgoingCapabilities.toList())
    }

    companion object {
        const val PROTOCOL_VERSION = 8

        @JvmStatic
        @JvmOverloads
        fun fromIdentityPacket(np: NetworkPacket, certificate: X509Certificate? = null): DeviceInfo {
            // An identity with a missing or empty id or name throws IllegalArgumentException;
            // every other field has a default: an unknown type becomes DESKTOP, a missing version
            // 0, and a missing capability list an empty set.
            val id = np.getStringOrNull("deviceId")
            val name = np.getStringOrNull("deviceName")
            require(!id.isNullOrEmpty() && !name.isNullOrEmpty()) { "Identity without deviceId or deviceName" }
            return DeviceInfo(
                id, name, DeviceType.fromString(np.getString("deviceType")), np.getInt("protocolVersion", 0),
                np.getStringList("incomingCapabilities").orEmpty().toSet(),
                np.getStringList("outgoingCapabilities").orEmpty().toSet(),
                certificate,
            )
        }

        /**
         * SslHelper.certificate is lateinit, so initialiseCertificate must run first or this
         * throws; KdeConnect.onCreate runs it before the providers start.
         */
        @JvmStatic
        fun getOwn(context: Context): DeviceInfo = DeviceInfo(
            DeviceHelper.getDeviceId(context), DeviceHelper.getDeviceName(context), DeviceHelper.getDeviceType(context),
            PROTOCOL_VERSION, PluginFactory.incomingCapabilities, PluginFactory.outgoingCapabilities, SslHelper.certificate,
        )
    }
}
