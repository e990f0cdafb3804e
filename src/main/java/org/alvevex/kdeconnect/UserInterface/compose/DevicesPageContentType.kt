package org.alvevex.kdeconnect.UserInterface.compose

// Maps a list index to the content type of the item at that position.
private class DevicesPageContentType(
    private val contentType: (DeviceCardModel) -> Any,
    private val items: List<DeviceCardModel>,
) : (Int) -> Any {
    /**
     * The index must be below items.size, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
