package dalbevan

/**
 * Persistence contract used by `DalbeVan` to cache the OTA manifest, locale
 * bundles and the selected translation variant.
 */
interface DalbeVanCacheStore {
    suspend fun dalbeVanReadManifest(): DalbeVanCachedManifest?

    suspend fun dalbeVanWriteManifest(manifest: DalbeVanCachedManifest)

    suspend fun dalbeVanReadLocaleBundle(localeTag: String): DalbeVanCachedLocaleBundle?

    suspend fun dalbeVanWriteLocaleBundle(bundle: DalbeVanCachedLocaleBundle)

    /**
     * The default reports that no variant is persisted.
     */
    suspend fun dalbeVanReadVariant(otaPublishId: String): DalbeVanVariant? = null

    /**
     * Stores that support persisted variants must override this together with dalbeVanReadVariant,
     * because the default always throws.
     */
    suspend fun dalbeVanWriteVariant(otaPublishId: String, variant: DalbeVanVariant) {
        throw UnsupportedOperationException(
            "This DalbeVanCacheStore does not support persisted translation variants.",
        )
    }

    suspend fun dalbeVanReadAllLocaleBundles(): List<DalbeVanCachedLocaleBundle>?

    suspend fun dalbeVanDeleteLocaleBundle(localeTag: String)
}
