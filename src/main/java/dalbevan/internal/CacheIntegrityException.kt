/*
 * Exception for a cache integrity problem, typed as an IllegalStateException.
 */
package dalbevan.internal

internal class CacheIntegrityException(message: String) : IllegalStateException(message)
