package org.alvevex.kdeconnect.Plugins.RemoteDisplayPlugin

/**
 * Reassembles fragmented display frames: offer every payload in stream order; it returns a
 * [DisplayFrame] when every fragment of one frame has arrived. A frame whose fragments are still
 * missing when the next frame id arrives is dropped and counted in [framesIncomplete]. Payloads
 * without the "HDSP" header or with an invalid fragment index are ignored.
 */
class FrameReassembler {
    private var expectFrame = -1L
    private var expectCount = 0
    private var got = 0
    private var slots = arrayOfNulls<ByteArray>(0)
    @Volatile var framesIncomplete = 0L
        private set

    fun offer(data: ByteArray, len: Int): DisplayFrame? {
        if (len < 16) return null
        if (data[0] != 'H'.code.toByte() || data[1] != 'D'.code.toByte() ||
            data[2] != 'S'.code.toByte() || data[3] != 'P'.code.toByte()) return null
        // Big-endian header: id at 4, fragment index at 8, count at 10, flags at 12. Payload
        // starts at 16.
        val frameId = u32(data, 4)
        val frag = u16(data, 8)
        val count = u16(data, 10)
        val flags = data[12].toInt() and 0xFF
        // frag < count keeps the index inside slots; a zero count would allocate no slots at all.
        if (count <= 0 || frag >= count) return null
        if (frameId != expectFrame) {
            // Counts a frame as incomplete only if it got some but not all of its fragments and
            // was never delivered. A frame that got zero fragments is not counted.
            if (expectFrame >= 0 && !delivered && got in 1 until expectCount) framesIncomplete++
            expectFrame = frameId; expectCount = count; slots = arrayOfNulls(count); got = 0
            keyframe = (flags and 0x01) != 0; delivered = false
            if (keyframe) keyframesSeen++
        }
        if (delivered) return null // already delivered; trailing duplicate
        // A duplicate fragment leaves got unchanged. The payload is copied, so data can be reused
        // after offer returns.
        if (slots[frag] == null) { slots[frag] = data.copyOfRange(16, len); got++ }
        if (got != expectCount) return null
        delivered = true
        if (keyframe) keyframesCompleted++
        var total = 0
        for (s in slots) { if (s == null) return null; total += s.size }
        val au = ByteArray(total)
        var p = 0
        for (s in slots) { if (s == null) return null; System.arraycopy(s, 0, au, p, s.size); p += s.size }
        return DisplayFrame(au, keyframe)
    }

    @Volatile var keyframesSeen = 0L
        private set
    @Volatile var keyframesCompleted = 0L
        private set

    /** Keyframe flag of the current frame, latched from the first fragment seen for it. */
    private var keyframe = false
    private var delivered = false

    /**
     * Read as Long, so ids of 2^31 and above stay positive. Bytes 00 00 01 02 give 258.
     */
    private fun u32(d: ByteArray, i: Int): Long =
        ((d[i].toLong() and 0xFF) shl 24) or ((d[i + 1].toLong() and 0xFF) shl 16) or
        ((d[i + 2].toLong() and 0xFF) shl 8) or (d[i + 3].toLong() and 0xFF)

    private fun u16(d: ByteArray, i: Int): Int =
        ((d[i].toInt() and 0xFF) shl 8) or (d[i + 1].toInt() and 0xFF)
}
