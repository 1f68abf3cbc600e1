/*
 * Declares looking up a profile by a key that may be null.
 */
package app.items

interface CatalogApi {
    fun findItem(key: String?): AppItem?
}
