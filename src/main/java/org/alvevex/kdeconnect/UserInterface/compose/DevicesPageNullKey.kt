package org.alvevex.kdeconnect.UserInterface.compose

// Yields null for any item.
private object DevicesPageNullKey : (Any?) -> Nothing? {
    /**
     * Returns null for every input, including non-null items.
     */
    override fun invoke(item: Any?): Nothing? = null
}
