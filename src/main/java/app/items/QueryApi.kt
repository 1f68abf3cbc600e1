/*
 * Declares single and multiple lookups by query text, with untyped results.
 */
package app.items

interface QueryApi {
    fun lookupOne(query: String): Any?
    fun lookupAll(query: String): Any?
}
