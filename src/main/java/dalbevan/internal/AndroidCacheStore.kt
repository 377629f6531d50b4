/*
 * Persists a translation variant per publish id, a single manifest record, and per-locale bundles
 * as separate keys in one SharedPreferences store. Each write or delete path first snapshots every
 * key it touches, applies all changes through one editor, and replays the snapshot in a second
 * editor when that commit returns false. Reads check an in-memory quarantine first, so an entry
 * whose rollback also failed reads as null until a later successful write or delete clears it.
 * Locale tags are normalized with LocaleTools before keys are built, while the bulk read uses the
 * tags already stored in the index. The quarantine sets and the manifest flag share one lock, and
 * every suspend read and write runs on Dispatchers.IO.
 */
package dalbevan.internal

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import dalbevan.DalbeVanCacheStore
import dalbevan.DalbeVanCachedLocaleBundle
import dalbevan.DalbeVanCachedManifest
import dalbevan.DalbeVanVariant

/**
 * SharedPreferences-backed implementation of [DalbeVanCacheStore] for Android.
 *
 * Stored keys are deterministic and live in the [PreferencesName] store. Each locale bundle is kept under
 * locale-suffixed keys rather than a single blob, with the set of stored locale tags kept in a separate index.
 *
 * Every key family written during a single logical operation, variant write, manifest write, and locale
 * write or deletion, is committed via a single [android.content.SharedPreferences.Editor]. When a commit
 * fails, the previous values are restored; if that restore also fails, the affected cache entry is
 * quarantined and reads of it return null until a later successful write. Quarantine is in-memory and
 * process-local, tracked per locale tag for locale entries, per scope for variant entries, and per store
 * for the manifest record.
 */
class AndroidCacheStore(
    internal val prefs: SharedPreferences,
) : DalbeVanCacheStore, CacheQuarantineState {
    /**
     * One monitor guards all four quarantine fields, so a locale's quarantined and
     * pending-deletion memberships change together.
     */
    private val quarantineLock = Any()
    /**
     * Normalized locale tags whose failed write or delete could not be rolled back; single and
     * bulk locale reads skip these tags.
     */
    private val quarantinedLocaleTags = linkedSetOf<String>()
    /**
     * Tags quarantined by a failed delete rather than a failed write; exposed as a copy through
     * pendingLocaleDeletionTags.
     */
    private val pendingDeletionLocaleTags = linkedSetOf<String>()
    private var manifestQuarantined = false
    /**
     * Holds SHA-256 hex scopes produced by variantScope, not raw publish ids.
     */
    private val quarantinedVariantScopes = linkedSetOf<String>()

    /**
     * Resolves the preferences through the application context; the Context itself is not kept by
     * the store.
     */
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE),
    )

    override suspend fun dalbeVanReadVariant(
        otaPublishId: String,
    ): DalbeVanVariant? = withContext(Dispatchers.IO) {
        val scope = variantScope(otaPublishId)
        // The quarantine check runs before the read, so a value left by an unrestored write is not
        // returned; a blank id has already thrown inside variantScope.
        if (isVariantQuarantined(scope)) return@withContext null

        // A missing key passes null to fromPersistedValue, and that function decides what null or
        // an unknown string becomes.
        DalbeVanVariant.fromPersistedValue(prefs.getString(variantKey(scope), null))
    }

    override suspend fun dalbeVanWriteVariant(
        otaPublishId: String,
        variant: DalbeVanVariant,
    ) = withContext(Dispatchers.IO) {
        val scope = variantScope(otaPublishId)
        val key = variantKey(scope)
        // Presence is recorded apart from the value so the rollback can choose between removing
        // the key and restoring the old string.
        val previousPresent = prefs.contains(key)
        val previousValue = prefs.getString(key, null)
        // commit writes synchronously and returns a Boolean, and that result drives the rollback
        // below.
        val committed = prefs.edit()
            .putString(key, variant.persistedValue)
            .commit()

        if (!committed) {
            // The second editor puts back the captured state: the old string if the key existed,
            // otherwise its removal.
            val rollbackCommitted = prefs.edit().apply {
                if (previousPresent) {
                    putString(key, previousValue)
                } else {
                    remove(key)
                }
            }.commit()
            // Only when the rollback also fails is the scope quarantined, and
            // CacheIntegrityException reports that the stored value is unknown.
            if (!rollbackCommitted) {
                quarantineVariant(scope)
                throw CacheIntegrityException(
                    "Variant cache write failed and previous state could not be restored; " +
                        "cache record quarantined",
                )
            }
            // The rollback succeeded, so storage matches its state before the call; error throws
            // IllegalStateException and leaves any existing quarantine for this scope in place.
            error("Failed to persist translation variant")
        }
        // Reached only after a successful commit, which lifts any earlier quarantine so reads of
        // this scope resume.
        clearVariantQuarantine(scope)
    }

    override suspend fun dalbeVanReadManifest(): DalbeVanCachedManifest? = withContext(Dispatchers.IO) {
        // A quarantined manifest reads as null even when a body is stored.
        if (isManifestQuarantined()) return@withContext null
        // The body is required, while the etag is optional and may come back null.
        val body = prefs.getString(ManifestBodyKey, null) ?: return@withContext null

        DalbeVanCachedManifest(
            body = body,
            etag = prefs.getString(ManifestEtagKey, null),
        )
    }

    override suspend fun dalbeVanWriteManifest(manifest: DalbeVanCachedManifest) = withContext(Dispatchers.IO) {
        // Both keys are snapshotted before the write so the rollback can restore or remove each
        // one independently.
        val previousBodyPresent = prefs.contains(ManifestBodyKey)
        val previousBody = prefs.getString(ManifestBodyKey, null)
        val previousEtagPresent = prefs.contains(ManifestEtagKey)
        val previousEtag = prefs.getString(ManifestEtagKey, null)
        // Body and etag go through one editor so they commit together; under the Editor contract a
        // null etag given to putString removes that key.
        val committed = prefs.edit()
            .putString(ManifestBodyKey, manifest.body)
            .putString(ManifestEtagKey, manifest.etag)
            .commit()

        if (!committed) {
            val rollbackCommitted = prefs.edit().apply {
                if (previousBodyPresent) {
                    putString(ManifestBodyKey, previousBody)
                } else {
                    remove(ManifestBodyKey)
                }
                if (previousEtagPresent) {
                    putString(ManifestEtagKey, previousEtag)
                } else {
                    remove(ManifestEtagKey)
                }
            }.commit()
            if (!rollbackCommitted) {
                // Manifest quarantine is one flag because the store holds a single manifest
                // record.
                quarantineManifest()
                throw CacheIntegrityException(
                    "Manifest cache write failed and previous state could not be restored; " +
                        "cache record quarantined",
                )
            }
            error("Failed to persist manifest")
        }
        // A successful commit lifts any earlier manifest quarantine.
        clearManifestQuarantine()
    }

    override suspend fun dalbeVanReadLocaleBundle(
        localeTag: String,
    ): DalbeVanCachedLocaleBundle? = withContext(Dispatchers.IO) {
        // Normalizing here makes tags that normalize to the same form share the keys written by
        // dalbeVanWriteLocaleBundle.
        val normalizedLocaleTag = LocaleTools.normalizeTag(localeTag)
        if (isLocaleQuarantined(normalizedLocaleTag)) return@withContext null
        // A missing required field makes the whole bundle read as null instead of a partial
        // result.
        val payload = prefs.getString(localePayloadKey(normalizedLocaleTag), null) ?: return@withContext null

        // Example: if the version key is absent, getLong returns MissingVersion 0, the
        // greater-than-zero test fails, and the read returns null; name is the only field that may
        // be absent.
        DalbeVanCachedLocaleBundle(
            localeTag = normalizedLocaleTag,
            payload = payload,
            minimumDeltaBaseVersion = prefs.getLong(
                localeMinimumDeltaBaseVersionKey(normalizedLocaleTag),
                MissingMinimumDeltaBaseVersion,
            ).takeIf { it > MissingMinimumDeltaBaseVersion } ?: return@withContext null,
            version = prefs.getLong(localeVersionKey(normalizedLocaleTag), MissingVersion)
                .takeIf { it > MissingVersion } ?: return@withContext null,
            name = prefs.getString(localeNameKey(normalizedLocaleTag), null),
            url = prefs.getString(localeUrlKey(normalizedLocaleTag), null) ?: return@withContext null,
        )
    }

    override suspend fun dalbeVanWriteLocaleBundle(bundle: DalbeVanCachedLocaleBundle) = withContext(Dispatchers.IO) {
        val normalizedLocaleTag = LocaleTools.normalizeTag(bundle.localeTag)
        // Index presence is tracked so that rolling back a first-ever write removes the index key
        // instead of writing an empty set.
        val previousIndexPresent = prefs.contains(LocaleIndexKey)
        // toSet copies the returned set, so the index put below builds a new set instead of
        // changing the instance handed back by prefs.
        val previousIndex = prefs.getStringSet(LocaleIndexKey, emptySet()).orEmpty().toSet()
        val payloadKey = localePayloadKey(normalizedLocaleTag)
        val minimumDeltaBaseVersionKey = localeMinimumDeltaBaseVersionKey(normalizedLocaleTag)
        val versionKey = localeVersionKey(normalizedLocaleTag)
        val nameKey = localeNameKey(normalizedLocaleTag)
        val urlKey = localeUrlKey(normalizedLocaleTag)
        val previousPayloadPresent = prefs.contains(payloadKey)
        val previousPayload = prefs.getString(payloadKey, null)
        val previousMinimumDeltaBaseVersionPresent = prefs.contains(minimumDeltaBaseVersionKey)
        // The default is used only when the key is absent, and then the rollback removes the key,
        // so the default value is never written back.
        val previousMinimumDeltaBaseVersion = prefs.getLong(minimumDeltaBaseVersionKey, MissingVersion)
        val previousVersionPresent = prefs.contains(versionKey)
        val previousVersion = prefs.getLong(versionKey, MissingVersion)
        val previousNamePresent = prefs.contains(nameKey)
        val previousName = prefs.getString(nameKey, null)
        val previousUrlPresent = prefs.contains(urlKey)
        val previousUrl = prefs.getString(urlKey, null)

        // The index entry and all five fields go through one editor so they commit together;
        // adding a tag that is already indexed leaves the set unchanged.
        val committed = prefs.edit().apply {
            putStringSet(LocaleIndexKey, previousIndex + normalizedLocaleTag)
            putString(payloadKey, bundle.payload)
            putLong(minimumDeltaBaseVersionKey, bundle.minimumDeltaBaseVersion)
            putLong(versionKey, bundle.version)
            putString(nameKey, bundle.name)
            putString(urlKey, bundle.url)
        }.commit()

        if (!committed) {
            // Every key is put back to its snapshot or removed if it was absent, covering all six
            // captured states.
            val rollbackCommitted = prefs.edit().apply {
                if (previousIndexPresent) {
                    putStringSet(LocaleIndexKey, previousIndex)
                } else {
                    remove(LocaleIndexKey)
                }
                if (previousPayloadPresent) {
                    putString(payloadKey, previousPayload)
                } else {
                    remove(payloadKey)
                }
                if (previousMinimumDeltaBaseVersionPresent) {
                    putLong(minimumDeltaBaseVersionKey, previousMinimumDeltaBaseVersion)
                } else {
                    remove(minimumDeltaBaseVersionKey)
                }
                if (previousVersionPresent) {
                    putLong(versionKey, previousVersion)
                } else {
                    remove(versionKey)
                }
                if (previousNamePresent) {
                    putString(nameKey, previousName)
                } else {
                    remove(nameKey)
                }
                if (previousUrlPresent) {
                    putString(urlKey, previousUrl)
                } else {
                    remove(urlKey)
                }
            }.commit()
            if (!rollbackCommitted) {
                // pendingDeletion = false also drops the tag from the pending-deletion set if an
                // earlier failed delete had added it.
                quarantineLocale(normalizedLocaleTag, pendingDeletion = false)
                throw CacheIntegrityException(
                    "Locale cache write failed for $normalizedLocaleTag and previous state " +
                        "could not be restored; cache record quarantined",
                )
            }
            error("Failed to persist locale bundle for $normalizedLocaleTag")
        }
        // A successful commit clears both the quarantine and the pending-deletion marks for this
        // tag.
        clearLocaleQuarantine(normalizedLocaleTag)
    }

    override suspend fun dalbeVanReadAllLocaleBundles(): List<DalbeVanCachedLocaleBundle> = withContext(Dispatchers.IO) {
        // Indexed tags are used as stored and not normalized again; the write and delete paths
        // only index normalized tags.
        val indexedLocaleTags = prefs.getStringSet(LocaleIndexKey, emptySet()).orEmpty()
        // The snapshot is taken once under the lock; this local shadows the field, so the filter
        // runs against the copy.
        val quarantinedLocaleTags = snapshotQuarantinedLocaleTags()

        indexedLocaleTags
            .filterNot { it in quarantinedLocaleTags }
            .mapNotNull { localeTag ->
                val payload = prefs.getString(localePayloadKey(localeTag), null) ?: return@mapNotNull null
                DalbeVanCachedLocaleBundle(
                    localeTag = localeTag,
                    payload = payload,
                    minimumDeltaBaseVersion = prefs.getLong(
                        localeMinimumDeltaBaseVersionKey(localeTag),
                        MissingMinimumDeltaBaseVersion,
                    ).takeIf { it > MissingMinimumDeltaBaseVersion } ?: return@mapNotNull null,
                    version = prefs.getLong(localeVersionKey(localeTag), MissingVersion)
                        .takeIf { it > MissingVersion } ?: return@mapNotNull null,
                    name = prefs.getString(localeNameKey(localeTag), null),
                    url = prefs.getString(localeUrlKey(localeTag), null) ?: return@mapNotNull null,
                )
            }
    }

    override suspend fun dalbeVanDeleteLocaleBundle(localeTag: String) = withContext(Dispatchers.IO) {
        // Normalization keeps deletes aimed at the same keys that writes and reads use.
        val normalizedLocaleTag = LocaleTools.normalizeTag(localeTag)
        val previousIndexPresent = prefs.contains(LocaleIndexKey)
        val previousIndex = prefs.getStringSet(LocaleIndexKey, emptySet()).orEmpty().toSet()
        val payloadKey = localePayloadKey(normalizedLocaleTag)
        val minimumDeltaBaseVersionKey = localeMinimumDeltaBaseVersionKey(normalizedLocaleTag)
        val versionKey = localeVersionKey(normalizedLocaleTag)
        val nameKey = localeNameKey(normalizedLocaleTag)
        val urlKey = localeUrlKey(normalizedLocaleTag)
        val previousPayloadPresent = prefs.contains(payloadKey)
        val previousPayload = prefs.getString(payloadKey, null)
        val previousMinimumDeltaBaseVersionPresent = prefs.contains(minimumDeltaBaseVersionKey)
        val previousMinimumDeltaBaseVersion = prefs.getLong(minimumDeltaBaseVersionKey, MissingVersion)
        val previousVersionPresent = prefs.contains(versionKey)
        val previousVersion = prefs.getLong(versionKey, MissingVersion)
        val previousNamePresent = prefs.contains(nameKey)
        val previousName = prefs.getString(nameKey, null)
        val previousUrlPresent = prefs.contains(urlKey)
        val previousUrl = prefs.getString(urlKey, null)

        // Even when the tag was never stored the commit still runs, and an absent index key is
        // then written as an empty set.
        val committed = prefs.edit().apply {
            putStringSet(LocaleIndexKey, previousIndex - normalizedLocaleTag)
            remove(payloadKey)
            remove(minimumDeltaBaseVersionKey)
            remove(versionKey)
            remove(nameKey)
            remove(urlKey)
        }.commit()

        if (!committed) {
            // The rollback rebuilds the prior state exactly, including removing an index key that
            // did not exist before.
            val rollbackCommitted = prefs.edit().apply {
                if (previousIndexPresent) {
                    putStringSet(LocaleIndexKey, previousIndex)
                } else {
                    remove(LocaleIndexKey)
                }
                if (previousPayloadPresent) {
                    putString(payloadKey, previousPayload)
                } else {
                    remove(payloadKey)
                }
                if (previousMinimumDeltaBaseVersionPresent) {
                    putLong(minimumDeltaBaseVersionKey, previousMinimumDeltaBaseVersion)
                } else {
                    remove(minimumDeltaBaseVersionKey)
                }
                if (previousVersionPresent) {
                    putLong(versionKey, previousVersion)
                } else {
                    remove(versionKey)
                }
                if (previousNamePresent) {
                    putString(nameKey, previousName)
                } else {
                    remove(nameKey)
                }
                if (previousUrlPresent) {
                    putString(urlKey, previousUrl)
                } else {
                    remove(urlKey)
                }
            }.commit()
            if (!rollbackCommitted) {
                // pendingDeletion = true makes pendingLocaleDeletionTags report this tag until a
                // later successful write or delete for it.
                quarantineLocale(normalizedLocaleTag, pendingDeletion = true)
                throw CacheIntegrityException(
                    "Locale cache deletion failed for $normalizedLocaleTag and previous " +
                        "state could not be restored; cache record quarantined",
                )
            }
            error("Failed to delete locale bundle for $normalizedLocaleTag")
        }
        // Clears the quarantine and the pending-deletion mark left by an earlier failure on this
        // tag.
        clearLocaleQuarantine(normalizedLocaleTag)
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock or seeing later changes.
     */
    override fun pendingLocaleDeletionTags(): Set<String> = synchronized(quarantineLock) {
        pendingDeletionLocaleTags.toSet()
    }

    private fun isManifestQuarantined(): Boolean = synchronized(quarantineLock) {
        manifestQuarantined
    }

    private fun quarantineManifest() {
        synchronized(quarantineLock) {
            manifestQuarantined = true
        }
    }

    private fun clearManifestQuarantine() {
        synchronized(quarantineLock) {
            manifestQuarantined = false
        }
    }

    /**
     * Compares tags exactly, so the caller must pass the same normalized form that was used when
     * quarantining.
     */
    internal fun isLocaleQuarantined(localeTag: String): Boolean = synchronized(quarantineLock) {
        localeTag in quarantinedLocaleTags
    }

    /**
     * Copying under the lock gives the bulk read a stable set to filter against.
     */
    private fun snapshotQuarantinedLocaleTags(): Set<String> = synchronized(quarantineLock) {
        quarantinedLocaleTags.toSet()
    }

    /**
     * The tag always joins quarantinedLocaleTags; only its pending-deletion membership follows the
     * kind of the latest failure.
     */
    internal fun quarantineLocale(localeTag: String, pendingDeletion: Boolean) {
        synchronized(quarantineLock) {
            quarantinedLocaleTags += localeTag
            if (pendingDeletion) {
                pendingDeletionLocaleTags += localeTag
            } else {
                pendingDeletionLocaleTags -= localeTag
            }
        }
    }

    /**
     * Called after a successful write or delete; removing a tag that is not present changes
     * nothing.
     */
    internal fun clearLocaleQuarantine(localeTag: String) {
        synchronized(quarantineLock) {
            quarantinedLocaleTags -= localeTag
            pendingDeletionLocaleTags -= localeTag
        }
    }

    private fun isVariantQuarantined(scope: String): Boolean = synchronized(quarantineLock) {
        scope in quarantinedVariantScopes
    }

    /**
     * A scope stays quarantined until a later successful write for the same scope calls
     * clearVariantQuarantine.
     */
    private fun quarantineVariant(scope: String) {
        synchronized(quarantineLock) {
            quarantinedVariantScopes += scope
        }
    }

    private fun clearVariantQuarantine(scope: String) {
        synchronized(quarantineLock) {
            quarantinedVariantScopes -= scope
        }
    }

    // Variant keys use the lowercase hex SHA-256 of the trimmed publish id.
    private fun variantScope(otaPublishId: String): String {
        val normalizedId = otaPublishId.trim()
        // Trimming happens before hashing, so " id " and "id" share one scope; an all-whitespace
        // id throws IllegalArgumentException.
        require(normalizedId.isNotEmpty()) { "otaPublishId cannot be blank." }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(normalizedId.toByteArray(Charsets.UTF_8))
        // A SHA-256 digest has 32 bytes, which become 64 characters, so the initial capacity is
        // exact.
        return buildString(digest.size * 2) {
            digest.forEach { byte ->
                val value = byte.toInt() and 0xFF
                append(HexCharacters[value ushr 4])
                append(HexCharacters[value and 0x0F])
            }
        }
    }

    /**
     * The full key is "variation." followed by the 64-character digest.
     */
    private fun variantKey(scope: String): String = VariantPrefix + scope

    /**
     * Locale keys join a per-field prefix with the normalized tag, so each stored locale owns five
     * keys plus its entry in the index.
     */
    internal fun localePayloadKey(localeTag: String): String = "$LocalePayloadPrefix$localeTag"

    internal fun localeMinimumDeltaBaseVersionKey(localeTag: String): String {
        return "$LocaleMinimumDeltaBaseVersionPrefix$localeTag"
    }

    internal fun localeVersionKey(localeTag: String): String = "$LocaleVersionPrefix$localeTag"

    internal fun localeNameKey(localeTag: String): String = "$LocaleNamePrefix$localeTag"

    internal fun localeUrlKey(localeTag: String): String = "$LocaleUrlPrefix$localeTag"

    private companion object {
        /**
         * Changing any of these names points the store at different keys, and data stored under
         * the old names is no longer read.
         */
        const val PreferencesName = "dalbevan.cache.platform_agnostic.v1"
        const val ManifestBodyKey = "manifest.body"
        const val ManifestEtagKey = "manifest.etag"
        const val VariantPrefix = "variation."
        const val LocaleIndexKey = "locale.index"
        const val LocalePayloadPrefix = "locale.payload."
        const val LocaleMinimumDeltaBaseVersionPrefix = "locale.minimum_delta_base_version."
        const val LocaleVersionPrefix = "locale.version."
        const val LocaleNamePrefix = "locale.name."
        const val LocaleUrlPrefix = "locale.url."
        /**
         * Zero stands for "missing" because getLong returns it for absent keys, which is why reads
         * require stored versions above zero.
         */
        const val MissingMinimumDeltaBaseVersion = 0L
        const val MissingVersion = 0L
        /**
         * Each nibble value from 0 to 15 indexes this string to get its lowercase hex digit.
         */
        const val HexCharacters = "0123456789abcdef"
    }
}
