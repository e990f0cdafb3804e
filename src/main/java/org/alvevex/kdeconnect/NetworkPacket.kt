/*
 * Builds protocol packets, reads them, and converts them to and from one JSON line. The typed set
 * operators write into the body, and the getters read it back with org.json's opt methods, so a
 * missing or mistyped key yields the given default instead of throwing. serialize wraps the id,
 * type and body in one object and ends it with a newline. unserialize reverses that and throws
 * only on malformed text or a missing type. The payload lives outside the JSON and is not part of
 * serialize's output.
 */
package org.alvevex.kdeconnect

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One protocol packet: a type and a JSON body, sent as a single JSON line.
 */
class NetworkPacket(val type: String) {
    private var id: Long = System.currentTimeMillis()
    private var body = JSONObject()

    /** Raw bytes sent beside the packet; only links that can carry them accept a packet with one. */
    var payload: ByteArray? = null

    operator fun set(key: String, value: String) { body.put(key, value) }
    operator fun set(key: String, value: Boolean) { body.put(key, value) }
    operator fun set(key: String, value: Int) { body.put(key, value) }
    operator fun set(key: String, value: Double) { body.put(key, value) }
    operator fun set(key: String, value: List<String>) { body.put(key, JSONArray(value)) }

    fun has(key: String): Boolean = body.has(key)

    fun getString(key: String): String = body.optString(key)
    fun getString(key: String, defaultValue: String): String = body.optString(key, defaultValue)
    /**
     * This is true both for an absent key and for an explicit JSON null, so either gives null.
     */
    fun getStringOrNull(key: String): String? = if (body.isNull(key)) null else body.optString(key)
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean = body.optBoolean(key, defaultValue)
    fun getInt(key: String, defaultValue: Int = -1): Int = body.optInt(key, defaultValue)

    fun getStringList(key: String): List<String>? =
        body.optJSONArray(key)?.let { array -> List(array.length()) { array.getString(it) } }

    fun hasPayload(): Boolean = payload != null

    fun serialize(): String =
        JSONObject().put("id", id).put("type", type).put("body", body).toString() + "\n"

    companion object {
        const val PACKET_TYPE_IDENTITY = "kdeconnect.identity"
        const val PACKET_TYPE_PAIR = "kdeconnect.pair"

        @JvmStatic
        @Throws(JSONException::class)
        fun unserialize(s: String): NetworkPacket {
            val json = JSONObject(s)
            return NetworkPacket(json.getString("type")).apply {
                // A packet without an id keeps the creation time that the constructor set.
                id = json.optLong("id", id)
                // If the body is absent or is not an object, the packet gets an empty body
                // instead.
                body = json.optJSONObject("body") ?: JSONObject()
            }
        }
    }
}
