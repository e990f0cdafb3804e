package org.alvevex.kdeconnect.Backends.BleBackend

import java.util.UUID

/**
 * BLE GATT constants shared by the KDE Connect BLE backend.
 */
internal object BleConstants {
    /** GATT service UUID of the BLE backend. */
    val SERVICE_UUID: UUID = UUID.fromString("6c8f1e40-1b6b-4a7a-9f3a-2b1c9d4e5f60")

    /** Transmit characteristic. */
    val TX_CHARACTERISTIC_UUID: UUID = UUID.fromString("6c8f1e41-1b6b-4a7a-9f3a-2b1c9d4e5f60")

    /** Receive characteristic. */
    val RX_CHARACTERISTIC_UUID: UUID = UUID.fromString("6c8f1e42-1b6b-4a7a-9f3a-2b1c9d4e5f60")

    /** Standard Client Characteristic Configuration Descriptor used to enable notifications. */
    val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
