package org.alvevex.kdeconnect.UserInterface.compose

// Maps a list index to the key of the item at that position.
private class DevicesPageKey(
    private val key: (DeviceCardModel) -> Any,
    private val items: List<DeviceCardModel>,
) : (Int) -> Any {
    /**
     * Reads the item at this index, and an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
