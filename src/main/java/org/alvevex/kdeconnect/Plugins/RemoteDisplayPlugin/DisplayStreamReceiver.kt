package org.alvevex.kdeconnect.Plugins.RemoteDisplayPlugin

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.LocalServerSocket
import android.os.HandlerThread
import android.util.Log
import android.view.Surface

import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.util.ArrayDeque

import org.alvevex.kdeconnect.Helpers.ThreadHelper

/**
 * Receiving half of the remote display: takes length-prefixed access units
 * over UDP (reassembled from datagrams by [FrameReassembler]), over a USB
 * local socket or over a USB accessory stream, converts them to Annex B and
 * feeds them to an asynchronous [MediaCodec] decoder that renders to a
 * [Surface].
 *
 * Frames that arrive while the decoder has no input buffer free *replace* the
 * single pending slot instead of growing a backlog, so latency stays bounded.
 *
 * A frame is decoded only once it is complete. After a loss or a malformed
 * access unit, frames are dropped until the next keyframe arrives.
 */
class DisplayStreamReceiver(
    private val surface: Surface,
    private val codecName: String = "h264",
    private val onKeyframeNeeded: () -> Unit = {},
) {
    companion object {
        private const val TAG = "DisplayStreamReceiver"
        private const val HEADER_SIZE = 16
        /**
         * Frame layout: 4 magic bytes 'H','D','S','U', a big-endian payload length at offset 4,
         * and flags at offset 8 where bit 0 marks a keyframe. The payload starts at offset 12.
         */
        private const val USB_HEADER_SIZE = 12
        // Upper bound on a sane access unit, so a corrupted length can't make
        // the reader wait on bytes that will never arrive.
        private const val MAX_USB_FRAME_BYTES = 32 * 1024 * 1024
        private const val USB_READ_CHUNK = 16 * 1024
        const val USB_SOCKET_NAME = "hconnect-display"
        // Initial interval between recovery keyframe requests.
        private const val KEYFRAME_REQUEST_INTERVAL_NS = 500L * 1_000_000L
        // Minimum gap between forced keyframe requests.
        private const val FORCED_KEYFRAME_MIN_GAP_NS = 400L * 1_000_000L
        // Cap for the backed-off recovery request interval.
        private const val MAX_KEYFRAME_BACKOFF_NS = 4000L * 1_000_000L
        // With nothing decoded for this long, drop the decoder queues and ask
        // for a keyframe instead of staring at a frozen/black surface.
        private const val STALL_THRESHOLD_NS = 500L * 1_000_000L

        /** Whether any HEVC decoder with a Main10 profile is present. */
        @JvmStatic
        fun supportsHevcMain10(): Boolean {
            // Any failure while querying codecs reports no support.
            return try {
                MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                    !info.isEncoder && info.supportedTypes.any { it.equals("video/hevc", ignoreCase = true) } &&
                        info
                            .getCapabilitiesForType("video/hevc")
                            .profileLevels
                            .any {
                                it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 ||
                                    it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10 ||
                                    it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus
                            }
                }
            } catch (_: Throwable) {
                false
            }
        }

        /**
         * Non-loopback IPv4 addresses on interfaces that are up. Any failure gives an empty list,
         * which makes start() fail.
         */
        private fun localAddresses(): List<String> =
            try {
                java.net.NetworkInterface
                    .getNetworkInterfaces()
                    .asSequence()
                    .filter { it.isUp && !it.isLoopback }
                    .flatMap { it.inetAddresses.asSequence() }
                    .filterIsInstance<Inet4Address>()
                    .filterNot { it.isLoopbackAddress }
                    .mapNotNull { it.hostAddress }
                    .toList()
            } catch (_: Exception) {
                emptyList()
            }
    }

    /** What we tell the phone to send to. */
    data class Endpoint(
        val port: Int,
        val addresses: List<String>,
    )

    // Invoked on the decoder's callback thread.
    var onVideoSize: ((width: Int, height: Int) -> Unit)? = null

    /** Which codec the decoder actually started. */
    var activeCodec: String = codecName
        private set

    private var socket: DatagramSocket? = null
    private var usbServer: LocalServerSocket? = null

    @Volatile
    private var running = false
    private val reassembler = FrameReassembler()

    // Volatile because onError() on the decoder thread writes it as well as the reading threads.
    @Volatile
    private var waitingForKeyframe = true
    private var lastKeyframeRequestNs = 0L
    private var lastProgressNs = System.nanoTime()
    private var lastPacketNs = 0L

    @Volatile
    var packetsReceived = 0L
        private set

    @Volatile
    var framesAssembled = 0L
        private set

    @Volatile
    var framesDecoded = 0L
        private set

    @Volatile
    var framesDropped = 0L
        private set

    @Volatile
    var latencyMs = 0L // arrival -> rendered, rolling average
        private set

    @Volatile
    var runtimeError: String? = null
        private set

    private var codec: MediaCodec? = null
    private var codecThread: HandlerThread? = null
    private val lock = Object()
    // Indices of decoder input buffers reported free but not yet filled. Guarded by lock.
    private val freeInputBuffers = ArrayDeque<Int>()
    private var pending: PendingAU? = null

    /** A complete access unit waiting for a free input buffer. Newest wins. */
    private class PendingAU(
        val data: ByteArray,
        val isKeyframe: Boolean,
        val arrivalNs: Long,
    )

    fun statusLine(): String =
        "pkts=$packetsReceived frames=$framesAssembled decoded=$framesDecoded " +
            "dropped=$framesDropped lat=${latencyMs}ms\n" +
            "keyframes seen=${reassembler.keyframesSeen} " +
            "completed=${reassembler.keyframesCompleted} " +
            "incomplete=${reassembler.framesIncomplete}" +
            (runtimeError?.let { "\n$it" } ?: "")

    // Arrival times of frames queued to the decoder, in order; popped at render.
    private val arrivalTimes = ArrayDeque<Long>()

    // Presentation-time step per access unit, derived from the stream's frame rate.
    private var frameDurationUs = 1_000_000L / 60
    private var ptsUs = 0L
    private var lastDecodedCount = 0L
    private val codecCallback =
        object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(
                codec: MediaCodec,
                index: Int,
            ) {
                val au =
                    synchronized(lock) {
                        // Either hand the waiting frame to this buffer or park the index. submit()
                        // then runs outside the lock.
                        val p = pending
                        if (p == null) {
                            freeInputBuffers.addLast(index)
                            null
                        } else {
                            pending = null
                            p
                        }
                    }
                au?.let { submit(codec, index, it) }
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec,
                index: Int,
                info: MediaCodec.BufferInfo,
            ) {
                try {
                    codec.releaseOutputBuffer(index, true) // render to the Surface
                } catch (e: Exception) {
                    runtimeError = "render failed: ${e.message}"
                    return
                }
                framesDecoded++
                val arrivedNs = synchronized(lock) { arrivalTimes.pollFirst() }
                if (arrivedNs != null) {
                    val ms = (System.nanoTime() - arrivedNs) / 1_000_000
                    // Rolling average weighted 3:1 towards history. For example, old 40 ms and new
                    // 80 ms gives (120 + 80) / 4 = 50 ms. A stored 0 counts as "no sample yet", so
                    // the next value replaces it outright.
                    latencyMs = if (latencyMs == 0L) ms else (latencyMs * 3 + ms) / 4
                }
                if (framesDecoded == 1L) Log.i(TAG, "First frame rendered")
            }

            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                Log.e(TAG, "Decoder error", e)
                runtimeError = "decoder error: ${e.message}"
                waitingForKeyframe = true
                requestKeyframe(force = true)
            }

            override fun onOutputFormatChanged(
                codec: MediaCodec,
                format: MediaFormat,
            ) {
                Log.i(TAG, "Decoder output format: $format")
                try {
                    val w = if (format.containsKey("crop-right")) {
                        // The crop rectangle is inclusive, hence the + 1. For example, crop-left 0
                        // and crop-right 1279 gives 1280.
                        format.getInteger("crop-right") - format.getInteger("crop-left") + 1
                    } else {
                        format.getInteger(MediaFormat.KEY_WIDTH)
                    }
                    val h = if (format.containsKey("crop-bottom")) {
                        format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1
                    } else {
                        format.getInteger(MediaFormat.KEY_HEIGHT)
                    }
                    // Runs on the decoder's callback thread. Format keys that are missing or
                    // unreadable are ignored and no size is reported.
                    if (w > 0 && h > 0) onVideoSize?.invoke(w, h)
                } catch (_: Throwable) {
                }
            }
        }

    /**
     * Bind a UDP socket and start the decode pipeline. Returns where the phone
     * should stream to, or null if the receiver could not be created.
     */
    fun start(
        width: Int,
        height: Int,
        fps: Int,
    ): Endpoint? {
        // Fall back to 1280x800 when no dimensions are given.
        val w = if (width > 0) width else 1280
        val h = if (height > 0) height else 800
        val addrs = localAddresses()
        if (addrs.isEmpty()) {
            lastError = "No Wi-Fi address available"
            Log.w(TAG, "No usable local address; is Wi-Fi on?")
            return null
        }
        val s =
            try {
                // The buffer size is a request and the OS may grant less.
                DatagramSocket().apply { receiveBufferSize = 4 * 1024 * 1024 }
            } catch (e: Exception) {
                lastError = "Could not open a UDP socket: ${e.message}"
                Log.e(TAG, "Could not bind a UDP socket", e)
                return null
            }
        socket = s
        // Clamping avoids division by zero when fps is 0. For example, fps 0 becomes 24, giving
        // 41666 µs, and fps 60 gives 16666 µs.
        frameDurationUs = 1_000_000L / fps.coerceIn(24, 144)

        // createDecoder() sets lastError on failure. The socket is closed so nothing is left
        // bound.
        if (createDecoder(w, h, fps) == null) {
            s.close()
            socket = null
            return null
        }

        running = true
        ThreadHelper.execute { receiveLoop(s) }
        Log.i(TAG, "Display receiver listening on ${s.localPort} (${w}x$h @$fps)")
        return Endpoint(s.localPort, addrs)
    }

    /** Accept the phone's connect to the abstract socket and decode the framed USB stream. */
    fun startUsb(
        width: Int,
        height: Int,
        fps: Int,
    ): Boolean {
        // Fall back to 1280x800 when no dimensions are given.
        val w = if (width > 0) width else 1280
        val h = if (height > 0) height else 800
        frameDurationUs = 1_000_000L / fps.coerceIn(24, 144)
        val server =
            try {
                LocalServerSocket(USB_SOCKET_NAME)
            } catch (e: Exception) {
                lastError = "Could not open the USB socket: ${e.message}"
                Log.e(TAG, "Could not bind $USB_SOCKET_NAME", e)
                return false
            }
        usbServer = server
        if (createDecoder(w, h, fps) == null) {
            try {
                server.close()
            } catch (_: Exception) {
            }
            usbServer = null
            return false
        }
        running = true
        ThreadHelper.execute { usbAcceptLoop(server) }
        Log.i(TAG, "Display receiver listening on USB socket $USB_SOCKET_NAME (${w}x$h @$fps)")
        return true
    }

    /** Decode a framed stream already opened from a USB accessory. */
    fun startAccessory(
        width: Int,
        height: Int,
        fps: Int,
        input: InputStream,
    ): Boolean {
        val w = if (width > 0) width else 1280
        val h = if (height > 0) height else 800
        frameDurationUs = 1_000_000L / fps.coerceIn(24, 144)
        if (createDecoder(w, h, fps) == null) return false
        running = true
        ThreadHelper.execute {
            try {
                usbReadLoop(input)
            } catch (e: Exception) {
                // Read errors are handled inside usbReadLoop. Anything else ending the loop is
                // logged here unless stopping.
                if (running) Log.w(TAG, "Accessory stream ended: $e")
            }
        }
        Log.i(TAG, "Display receiver reading the USB accessory pipe (${w}x$h @$fps)")
        return true
    }

    private fun usbAcceptLoop(server: LocalServerSocket) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY)
        while (running) {
            val client =
                try {
                    server.accept()
                } catch (e: Exception) {
                    if (running) Log.d(TAG, "USB accept failed: $e")
                    return
                }
            Log.i(TAG, "USB display stream connected")
            try {
                usbReadLoop(client.inputStream)
            } catch (e: Exception) {
                if (running) Log.w(TAG, "USB stream ended: $e")
            } finally {
                try {
                    client.close()
                } catch (_: Exception) {
                }
            }
            // Reconnect expects a fresh keyframe stream.
            waitingForKeyframe = true
        }
    }

    /** Read framed access units off the USB stream and feed the decoder. */
    private fun usbReadLoop(input: InputStream) {
        // Each new connection begins without a keyframe, so request one straight away.
        requestKeyframe(force = true)
        var buf = ByteArray(64 * 1024)
        var len = 0
        val chunk = ByteArray(USB_READ_CHUNK)
        while (running) {
            val n =
                try {
                    input.read(chunk, 0, chunk.size)
                } catch (e: Exception) {
                    if (running) Log.d(TAG, "USB read failed: $e")
                    return
                }
            if (n < 0) break // USB disconnected
            if (n == 0) continue

            // The buffer doubles until the data fits, for example 64 KiB growing to 128 KiB for
            // 100 KiB. It never shrinks.
            if (len + n > buf.size) {
                var size = buf.size
                while (size < len + n) size *= 2
                buf = java.util.Arrays.copyOf(buf, size)
            }
            System.arraycopy(chunk, 0, buf, len, n)
            len += n

            var pos = 0
            while (len - pos >= USB_HEADER_SIZE) {
                val isFrame =
                    buf[pos] == 'H'.code.toByte() &&
                        buf[pos + 1] == 'D'.code.toByte() &&
                        buf[pos + 2] == 'S'.code.toByte() &&
                        buf[pos + 3] == 'U'.code.toByte()
                if (!isFrame) {
                    // Out of sync: scan for the next magic, dropping everything
                    // buffered if there is none.
                    val next = indexOfMagic(buf, pos + 1, len)
                    if (next < 0) {
                        pos = len
                        break
                    }
                    Log.w(TAG, "USB stream out of sync; resyncing at $next")
                    waitingForKeyframe = true
                    requestKeyframe(force = true)
                    pos = next
                    continue
                }
                // Offsets are relative to the current pos, which this lambda reads each time it is
                // called.
                val unpackInt = { o: Int ->
                    ((buf[pos + o].toInt() and 0xff) shl 24) or
                        ((buf[pos + o + 1].toInt() and 0xff) shl 16) or
                        ((buf[pos + o + 2].toInt() and 0xff) shl 8) or
                        (buf[pos + o + 3].toInt() and 0xff)
                }
                val payloadLen = unpackInt(4)
                // Lengths with the top bit set read as negative, so they are rejected here too.
                if (payloadLen <= 0 || payloadLen > MAX_USB_FRAME_BYTES) {
                    // A corrupted length would make us wait forever (or
                    // allocate absurdly) on a frame that will never arrive.
                    // Resync on the next magic.
                    Log.w(TAG, "USB frame length $payloadLen out of range; resyncing")
                    // The skipped frame may be a reference for the ones after it.
                    waitingForKeyframe = true
                    requestKeyframe(force = true)
                    val next = indexOfMagic(buf, pos + 1, len)
                    // Reset the buffer to empty. pos is 0, so the compaction below is skipped.
                    if (next < 0) {
                        len = 0
                        pos = 0
                        break
                    }
                    pos = next
                    continue
                }
                // Leave the partial frame in place. The compaction below moves it to index 0 for
                // the next read.
                if (len - pos < USB_HEADER_SIZE + payloadLen) break // await more bytes
                val isKeyframe = (buf[pos + 8].toInt() and 0x01) != 0
                val data = buf.copyOfRange(pos + USB_HEADER_SIZE, pos + USB_HEADER_SIZE + payloadLen)
                pos += USB_HEADER_SIZE + payloadLen

                // Over USB each frame counts as one packet, whereas over UDP each datagram counts.
                packetsReceived++
                framesAssembled++
                if (waitingForKeyframe && !isKeyframe) {
                    framesDropped++
                    requestKeyframe(force = false)
                    continue
                }
                if (waitingForKeyframe) {
                    waitingForKeyframe = false
                    resetKeyframeBackoff()
                    Log.i(TAG, "Got keyframe over USB (${data.size} B); decoding")
                }

                val annexB = toAnnexB(data)
                if (annexB == null) {
                    runtimeError = "malformed access unit"
                    waitingForKeyframe = true
                    framesDropped++
                    requestKeyframe(force = true)
                    continue
                }
                deliver(annexB, isKeyframe)
            }
            // Shift the unconsumed tail to the front so the next parse always starts at 0.
            if (pos > 0) {
                System.arraycopy(buf, pos, buf, 0, len - pos)
                len -= pos
            }
        }
    }

    private fun indexOfMagic(
        b: ByteArray,
        from: Int,
        end: Int,
    ): Int {
        var i = from
        // Only positions with all four magic bytes before end are checked.
        while (i + 4 <= end) {
            if (b[i] == 'H'.code.toByte() &&
                b[i + 1] == 'D'.code.toByte() &&
                b[i + 2] == 'S'.code.toByte() &&
                b[i + 3] == 'U'.code.toByte()
            ) {
                return i
            }
            i++
        }
        return -1
    }

    fun stop() {
        // Cleared first so exceptions raised by closing the socket or server below are not logged
        // as failures, and the loops exit.
        running = false
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
        try {
            usbServer?.close()
        } catch (_: Exception) {
        }
        usbServer = null
        try {
            // stop() before release(). Each step is tried on its own so one failure does not skip
            // the rest.
            codec?.stop()
        } catch (_: Exception) {
        }
        try {
            codec?.release()
        } catch (_: Exception) {
        }
        codec = null
        codecThread?.quitSafely()
        codecThread = null
        // The codec callbacks use this state under the same lock.
        synchronized(lock) {
            pending = null
            freeInputBuffers.clear()
            arrivalTimes.clear()
        }
    }

    // ---- Decoder (async / Surface mode) ---------------------------------------

    /** Why the last start attempt failed. */
    var lastError: String? = null
        private set

    private fun createDecoder(
        width: Int,
        height: Int,
        fps: Int,
    ): MediaCodec? {
        // Prefer the codec that was asked for, falling back to the other one
        // if no decoder for it can be started.
        val preferred = if (codecName.equals("hevc", ignoreCase = true)) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
        val fallback =
            if (preferred == MediaFormat.MIMETYPE_VIDEO_HEVC) {
                MediaFormat.MIMETYPE_VIDEO_AVC
            } else {
                MediaFormat.MIMETYPE_VIDEO_HEVC
            }
        // Try the requested type, then the other one. activeCodec records which of them started.
        for (mime in listOf(preferred, fallback)) {
            val c = createDecoder(mime, width, height, fps)
            if (c != null) {
                activeCodec =
                    when (mime) {
                        MediaFormat.MIMETYPE_VIDEO_HEVC -> "hevc"
                        else -> "h264"
                    }
                return c
            }
        }
        return null
    }

    private fun createDecoder(
        mime: String,
        width: Int,
        height: Int,
        fps: Int,
    ): MediaCodec? {
        // Try with low-latency mode first where supported, then without.
        for (lowLatency in listOf(supportsLowLatency(mime), false).distinct()) {
            // Each attempt gets its own thread. It is quit on failure, and on success it is kept
            // for stop() to quit.
            val thread = HandlerThread("hconnect-display-codec").apply { start() }
            var c: MediaCodec? = null
            try {
                val format = MediaFormat.createVideoFormat(mime, width, height)
                // KEY_LOW_LATENCY exists only from API 30.
                if (lowLatency && android.os.Build.VERSION.SDK_INT >= 30) {
                    format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                }
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    format.setInteger(MediaFormat.KEY_PRIORITY, 0) // real-time
                    // Operating rate is clamped to the same 24–144 range as the frame duration.
                    format.setInteger(MediaFormat.KEY_OPERATING_RATE, fps.coerceIn(24, 144))
                }
                c = MediaCodec.createDecoderByType(mime)
                // setCallback must come before configure for MediaCodec to run in asynchronous
                // mode. Callbacks are then delivered on this attempt's own HandlerThread.
                c.setCallback(codecCallback, android.os.Handler(thread.looper))
                c.configure(format, surface, null, 0)
                c.start()
                codec = c
                codecThread = thread
                Log.i(TAG, "HEVC decoder started async (${width}x$height, lowLatency=$lowLatency)")
                return c
            } catch (e: Exception) {
                Log.e(TAG, "HEVC decoder setup failed (lowLatency=$lowLatency)", e)
                lastError = "HEVC decoder failed: ${e.message}"
                try {
                    c?.release()
                } catch (_: Exception) {
                }
                thread.quitSafely()
            }
        }
        return null
    }

    private fun supportsLowLatency(mime: String): Boolean {
        if (android.os.Build.VERSION.SDK_INT < 30) return false
        return try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                !info.isEncoder &&
                    info.supportedTypes.any { it.equals(mime, true) } &&
                    info
                        .getCapabilitiesForType(mime)
                        .isFeatureSupported(
                            MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency,
                        )
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun submit(
        codec: MediaCodec,
        index: Int,
        au: PendingAU,
    ) {
        try {
            codec.getInputBuffer(index)?.run {
                clear()
                put(au.data)
                // Monotonic timestamp, advancing one frame duration per access unit.
                ptsUs += frameDurationUs
                // Recorded before queueing so the output callback can pair it up. The pairing
                // assumes one rendered output per queued input, in order.
                synchronized(lock) { arrivalTimes.addLast(au.arrivalNs) }
                codec.queueInputBuffer(
                    index,
                    0,
                    au.data.size,
                    ptsUs,
                    if (au.isKeyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0,
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "queueInputBuffer failed", e)
            runtimeError = "decoder input failed: ${e.message}"
        }
    }

    // ---- Receive loop ----------------------------------------------------------

    private fun receiveLoop(s: DatagramSocket) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY)
        // DatagramPacket discards any part of a datagram beyond this buffer.
        val buf = ByteArray(2048)
        val packet = DatagramPacket(buf, buf.size)
        // waitingForKeyframe starts true, so ask for a keyframe immediately rather than waiting
        // for the first drop.
        requestKeyframe(force = true)

        try {
            while (running) {
                try {
                    s.receive(packet)
                } catch (e: Exception) {
                    if (running) Log.d(TAG, "receive failed: $e")
                    // Errors are skipped. Once stop() closes the socket, running is already false
                    // and the loop exits.
                    continue
                }
                // Datagrams too short to hold a header are ignored and not counted.
                if (packet.length < HEADER_SIZE) continue
                packetsReceived++
                val now = System.nanoTime()
                // A pause of the sender is no stall: the window starts again at the first datagram after it.
                if (now - lastPacketNs > STALL_THRESHOLD_NS) lastProgressNs = now
                lastPacketNs = now

                // Watchdog: if nothing has been rendered for a while, resync
                // and ask for a keyframe instead of leaving a frozen surface.
                if (framesDecoded != lastDecodedCount) {
                    lastDecodedCount = framesDecoded
                    lastProgressNs = now
                } else if (now - lastProgressNs > STALL_THRESHOLD_NS) {
                    Log.w(TAG, "No frame rendered for ${(now - lastProgressNs) / 1_000_000}ms; resyncing")
                    runtimeError = "stalled; resyncing"
                    // Restarting the window means resyncs happen at most once per
                    // STALL_THRESHOLD_NS. The datagram that triggered it is discarded.
                    lastProgressNs = now // pace the retries
                    resync()
                    continue
                }

                // Each newly skipped incomplete frame triggers a (backed-off)
                // keyframe request.
                if (reassembler.framesIncomplete != lastIncompleteCount) {
                    lastIncompleteCount = reassembler.framesIncomplete
                    requestKeyframe(force = false)
                }

                // A null result means this datagram did not finish a frame.
                val frame = reassembler.offer(packet.data, packet.length) ?: continue
                framesAssembled++

                // Until a keyframe arrives, drop frames; after that, feed every
                // complete access unit.
                if (waitingForKeyframe) {
                    if (!frame.isKeyframe) {
                        framesDropped++
                        requestKeyframe(force = false)
                        continue
                    }
                    waitingForKeyframe = false
                    resetKeyframeBackoff()
                    Log.i(TAG, "Got keyframe (${frame.accessUnit.size} B); decoding")
                }

                val annexB = toAnnexB(frame.accessUnit)
                if (annexB == null) {
                    Log.w(TAG, "Malformed access unit; waiting for next keyframe")
                    runtimeError = "malformed access unit"
                    waitingForKeyframe = true
                    framesDropped++
                    requestKeyframe(force = true)
                    continue
                }
                deliver(annexB, frame.isKeyframe)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Receive loop failed", e)
        } finally {
            Log.i(TAG, "Receive loop ended")
        }
    }

    /** Hand a complete AU to the decoder, keeping only the newest waiting one. */
    private fun deliver(
        data: ByteArray,
        isKeyframe: Boolean,
    ) {
        // Latency is measured from this hand-off, not from packet arrival.
        val au = PendingAU(data, isKeyframe, System.nanoTime())
        // After stop() there is no codec, so the frame is discarded.
        val c = codec ?: return
        val index =
            synchronized(lock) {
                // A free index is consumed here or the frame is parked. Only a frame that replaces
                // an older one counts as dropped.
                val free = freeInputBuffers.pollFirst()
                if (free == null) {
                    if (pending != null) framesDropped++
                    pending = au // replaces any older waiting frame
                }
                free
            }
        index?.let { submit(c, it, au) }
    }

    private var lastIncompleteCount = 0L

    /** Restart the pipeline and ask for a fresh keyframe (used on stall). */
    private fun resync() {
        waitingForKeyframe = true
        synchronized(lock) {
            pending = null
            freeInputBuffers.clear()
            arrivalTimes.clear()
        }
        try {
            codec?.flush()
            // In asynchronous mode, flush() leaves the codec idle until start() is called again.
            // Input buffer indices held before the flush are no longer valid, which is why the
            // free list was cleared first.
            codec?.start()
        } catch (e: Exception) {
            Log.e(TAG, "Decoder flush failed", e)
            runtimeError = "decoder flush failed: ${e.message}"
        }
        requestKeyframe(force = true)
    }

    private fun requestKeyframe(force: Boolean) {
        val now = System.nanoTime()

        // Recovery requests back off while the keyframe condition persists;
        // forced requests only keep a short minimum gap.
        val minGap = if (force) FORCED_KEYFRAME_MIN_GAP_NS else keyframeBackoffNs
        // Forced requests only need 400 ms since the last one. Recovery requests need the current
        // backoff gap.
        if (now - lastKeyframeRequestNs >= minGap) {
            lastKeyframeRequestNs = now
            // Each request that goes out, forced or not, doubles the recovery gap: 500 → 1000 →
            // 2000 → 4000 ms, then it stays at the cap until resetKeyframeBackoff().
            keyframeBackoffNs = (keyframeBackoffNs * 2).coerceAtMost(MAX_KEYFRAME_BACKOFF_NS)
            try {
                // A failing callback is logged and does not interrupt the caller's loop.
                onKeyframeNeeded()
            } catch (e: Exception) {
                Log.w(TAG, "Could not request a keyframe: $e")
            }
        }
    }

    private var keyframeBackoffNs = KEYFRAME_REQUEST_INTERVAL_NS

    // Back to the initial request interval once a keyframe has arrived.
    private fun resetKeyframeBackoff() {
        keyframeBackoffNs = KEYFRAME_REQUEST_INTERVAL_NS
    }

    // ---- Access-unit -> Annex B ----------------------------------------------

    /**
     * Convert an access unit of 4-byte big-endian length-prefixed NAL units
     * to Annex B (`00 00 00 01` start codes). Returns null if it is malformed
     * or empty.
     */
    private fun toAnnexB(accessUnit: ByteArray): ByteArray? {
        val out = java.io.ByteArrayOutputStream(accessUnit.size + 16)
        val startCode = byteArrayOf(0, 0, 0, 1)
        var off = 0
        // Trailing bytes too few for a length prefix are ignored. For example, 00 00 00 02 AA BB
        // becomes 00 00 00 01 AA BB.
        while (off + 4 <= accessUnit.size) {
            val len =
                ((accessUnit[off].toInt() and 0xff) shl 24) or
                    ((accessUnit[off + 1].toInt() and 0xff) shl 16) or
                    ((accessUnit[off + 2].toInt() and 0xff) shl 8) or
                    (accessUnit[off + 3].toInt() and 0xff)
            off += 4
            // A zero length, or one running past the end, rejects the whole access unit.
            if (len <= 0 || off + len > accessUnit.size) return null
            out.write(startCode)
            out.write(accessUnit, off, len)
            off += len
        }
        // An access unit with no NAL units is treated as malformed.
        return if (out.size() == 0) null else out.toByteArray()
    }
}
