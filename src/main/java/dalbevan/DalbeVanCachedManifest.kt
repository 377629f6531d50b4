package dalbevan

/**
 * Manifest text as held by DalbeVanCacheStore; etag may be null.
 */
data class DalbeVanCachedManifest(
    val body: String,
    val etag: String? = null,
)
