package org.alvevex.kdeconnect.Plugins.RemoteDisplayPlugin

/** One reassembled frame and whether it is a keyframe. */
data class DisplayFrame(val accessUnit: ByteArray, val isKeyframe: Boolean)
