/*
 * Serves AppItem entries from a persisted file registered for the given path, and stays empty
 * without one.
 */
package app.items

import kotlinx.serialization.builtins.ListSerializer

class SerializedListSource(path: String? = null) : AppSource {

    private val serializer = ListSerializer(AppItem.serializer())

    private val store: PersistedValue<List<AppItem>>? = path?.let { registeredPath ->
        PersistedValue(BundleRegistry.forPath(registeredPath).file, serializer, emptyList())
    }

    override val entries: List<AppItem>
        get() = store?.read() ?: emptyList()

    /**
     * False without a path or stored file.
     */
    override fun hasData(): Boolean = store?.exists() == true
}
