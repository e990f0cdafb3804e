package org.alvevex.kdeconnect.UserInterface.compose

// Maps a list index to the content type of the item at that position.
private class AddDeviceContentType(
    private val contentType: (DeviceCardModel) -> Any,
    private val items: List<DeviceCardModel>,
) : (Int) -> Any {
    /**
     * Items are read on each call, so the index must be below items.size.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
