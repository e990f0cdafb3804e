package org.alvevex.kdeconnect.UserInterface.compose

// Yields null for any item.
private object AddDeviceNullKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null, even for a non-null item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
