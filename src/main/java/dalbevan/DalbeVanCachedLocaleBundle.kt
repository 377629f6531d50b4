package dalbevan

/**
 * Stored and deleted by localeTag in DalbeVanCacheStore.
 */
data class DalbeVanCachedLocaleBundle(
    val localeTag: String,
    val payload: String,
    val minimumDeltaBaseVersion: Long,
    val version: Long,
    val name: String? = null,
    val url: String,
)
