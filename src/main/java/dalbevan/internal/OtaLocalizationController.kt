package dalbevan.internal

/**
 * Only a CacheIntegrityException message comes through; other errors or a null message give
 * fallback.
 */
internal fun Throwable.cacheIntegrityMessageOr(fallback: String): String {
    return if (this is CacheIntegrityException) {
        message ?: fallback
    } else {
        fallback
    }
}
