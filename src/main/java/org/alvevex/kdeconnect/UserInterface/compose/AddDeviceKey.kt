package org.alvevex.kdeconnect.UserInterface.compose

// Maps a list index to the key of the item at that position.
private class AddDeviceKey(
    private val key: (DeviceCardModel) -> Any,
    private val items: List<DeviceCardModel>,
) : (Int) -> Any {
    /**
     * An index outside items, such as 3 for three items, throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
