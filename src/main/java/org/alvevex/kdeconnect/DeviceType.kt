/*
 * Lists the kinds of device the protocol names, each with an icon and a lowercase wire name.
 */
package org.alvevex.kdeconnect

import com.garravio.zorin_connect.R

enum class DeviceType {
    PHONE, TABLET, DESKTOP, LAPTOP, TV;

    val icon: Int
        get() = when (this) {
            PHONE -> R.drawable.ic_device_phone_32dp
            TABLET -> R.drawable.ic_device_tablet_32dp
            DESKTOP -> R.drawable.ic_device_desktop_32dp
            LAPTOP -> R.drawable.ic_device_laptop_32dp
            TV -> R.drawable.ic_device_tv_32dp
        }

    /** The name the protocol uses, e.g. "phone". */
    override fun toString(): String = name.lowercase()

    companion object {
        /** Unknown names count as a desktop. */
        @JvmStatic
        fun fromString(name: String?): DeviceType = entries.firstOrNull { it.toString() == name } ?: DESKTOP
    }
}
