/*
 * Keeps an in-memory TranslationRepository in step with a remote manifest and per-locale payloads,
 * and persists both through a DalbeVanCachedStore. ensureCacheHydrated loads the persisted
 * variant, the cached manifest and the cached bundles exactly once before any public work.
 * checkForUpdates fetches the manifest conditionally with its ETag, then synchronizes each locale
 * by skipping, applying a delta or fully replacing it, and removes locales no longer published.
 * When content or the main language changes it bumps revisionFlow, and a stale-manifest result
 * makes it drop the ETag and restart once. Lookups read the repository using the current main
 * language and variant, start launches the startup and periodic checks, and stop cancels them.
 */
package dalbevan.internal

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import dalbevan.DalbeVanAvailableLocale
import dalbevan.DalbeVanCacheStore
import dalbevan.DalbeVanCachedLocaleBundle
import dalbevan.DalbeVanCachedManifest
import dalbevan.DalbeVanUpdateResult
import dalbevan.DalbeVanVariant
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * When parentScope is null, the controller creates its own IO scope, and stop then cancels that
 * whole scope.
 */
internal class OtaLocalizationController(
    private val config: RuntimeConfig,
    private val cacheStore: DalbeVanCacheStore,
    private val logger: SdkLogger,
    private val localeConfigPublisher: LocaleConfigPublisher = NoOpLocaleConfigPublisher,
    private val manifestUrl: HttpUrl = getFixedManifestUrl(),
    parentScope: CoroutineScope? = null
) {
    /**
     * A scope supplied by the caller is never cancelled by stop; only the jobs this class launched
     * are.
     */
    private val ownsScope = parentScope == null
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling its siblings in the
     * owned scope.
     */
    private val scope = parentScope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val repository = TranslationRepository()
    /**
     * Three separate locks: hydration runs once, update passes run one at a time, and variant
     * reads and writes are serialized. checkForUpdates and setVariant hydrate before taking their
     * own lock.
     */
    private val hydrationMutex = Mutex()
    private val updateMutex = Mutex()
    private val variantMutex = Mutex()
    /**
     * Read without the lock for the fast path in ensureCacheHydrated, then read again under
     * hydrationMutex.
     */
    @Volatile private var cacheHydrated = false
    @Volatile private var activeVariant: DalbeVanVariant = config.initialVariant
    /**
     * Stays null until a manifest has been parsed. While it is null, publishAvailableLocales lists
     * cachedLocaleTags instead, and loadCachedBundles does not filter bundles by manifest.
     */
    private var manifestLocaleNames: Map<String, String?>? = null
    @Volatile private var mainLanguageTag: String? = null
    /**
     * Tags whose content is loaded into the repository or kept in the store, with their names.
     * Both are used as the fallback for the available locales list and for cleanup.
     */
    private val cachedLocaleTags = linkedSetOf<String>()
    private val cachedLocaleNames = mutableMapOf<String, String?>()
    /**
     * Tags whose bundle deletion failed; cleanupUnpublishedLocales retries them on every later
     * pass until the deletion succeeds or the locale is published again.
     */
    private val pendingLocaleDeletionTags = linkedSetOf<String>()
    private val httpClient = ApiHttpClient(config.requestTimeout, logger)
    private val manifestClient = ManifestClient(httpClient, logger)
    private val translationClient = TranslationClient(httpClient, logger)

    /**
     * A counter that goes up whenever the translations visible through lookup may have changed, so
     * collectors know to read again.
     */
    private val _revisionFlow = MutableStateFlow(0)
    val revisionFlow = _revisionFlow.asStateFlow()

    private val _availableLocalesFlow = MutableStateFlow<List<DalbeVanAvailableLocale>>(emptyList())
    val availableLocalesFlow = _availableLocalesFlow.asStateFlow()

    private var periodicJob: Job? = null
    private var startupJob: Job? = null

    /**
     * Cancelling any earlier startup job keeps repeated start calls from running two startup
     * sequences. Periodic checks are scheduled only after hydration and the optional first check
     * finish.
     */
    fun start() {
        startupJob?.cancel()
        startupJob = scope.launch {
            ensureCacheHydrated()
            if (config.updatePolicy.checkOnStart) {
                checkForUpdates()
            }
            schedulePeriodicChecks()
        }
    }

    /**
     * Returns Failed, Updated or NoChange. changedLocales builds up across both manifest passes
     * and is handed to failedUpdate too, so locales already applied before a failure still bump
     * the revision.
     */
    suspend fun checkForUpdates(): DalbeVanUpdateResult {
        ensureCacheHydrated()
        updateMutex.withLock {
            logger.info("Synchronization started")
            val changedLocales = linkedSetOf<String>()
            // Captured before any fetch, so locales listed in the last known manifest but missing
            // from the new one are removed even when no bundle of theirs was ever stored.
            val previousManifestLocaleTags = manifestLocaleNames?.keys.orEmpty()
            // forceFreshManifest drops If-None-Match for a retry, and staleRetried limits the loop
            // to one restart.
            var forceFreshManifest = false
            var staleRetried = false

            while (true) {
                // The manifest is read again on each pass, so the retry sees the copy whose ETag
                // the stale branch cleared.
                val cachedManifest = safeReadManifest()
                val manifestFetch = manifestClient.fetch(
                    manifestUrl = manifestUrl,
                    otaPublishId = config.otaPublishId,
                    ifNoneMatch = cachedManifest?.etag.takeUnless { forceFreshManifest }
                )

                val usableManifest = when (manifestFetch) {
                    is ManifestFetchResult.Updated -> {
                        // The new body and ETag are persisted before the payload is used; if that
                        // write fails, the update stops with the write error.
                        val persistedManifest = DalbeVanCachedManifest(manifestFetch.rawBody, manifestFetch.etag)
                        safeWriteManifest(persistedManifest)?.let { errorMessage ->
                            return failedUpdate(errorMessage, changedLocales)
                        }
                        logger.info("Manifest synchronization decision: use persisted response")
                        UsableManifest(manifestFetch.payload, persistedManifest)
                    }

                    is ManifestFetchResult.NotModified -> {
                        // A request sent without a validator should never get 304, so there is no
                        // fresh state to use.
                        if (forceFreshManifest) {
                            logger.error("Manifest synchronization failed because fresh state is unavailable")
                            return failedUpdate(
                                "Unconditional manifest refresh unexpectedly returned HTTP 304",
                                changedLocales,
                            )
                        }
                        // A 304 is only usable when a cached body exists to reparse.
                        val cachedBody = cachedManifest?.body ?: run {
                            logger.error("Manifest synchronization failed because cached state is unavailable")
                            return failedUpdate("Manifest returned HTTP 304 without cached manifest state", changedLocales)
                        }
                        logger.info("Manifest synchronization decision: reuse cached manifest after HTTP 304")
                        val payload = ManifestJsonParser.parse(cachedBody, logger)
                            ?: return failedUpdate("Unable to parse cached manifest", changedLocales)
                        // checkNotNull cannot throw here, because cachedBody was taken from a
                        // non-null cachedManifest.
                        UsableManifest(payload, checkNotNull(cachedManifest))
                    }

                    is ManifestFetchResult.Failed -> {
                        logger.error("Manifest synchronization failed")
                        logger.verbose("Manifest synchronization failure detail: ${manifestFetch.message}")
                        return failedUpdate(manifestFetch.message, changedLocales)
                    }
                }

                when (val localePass = synchronizeLocales(usableManifest.payload, changedLocales)) {
                    is LocaleSynchronizationPass.Completed -> {
                        // Compared before mainLanguageTag is overwritten below, so a change in
                        // main language alone still counts as an update.
                        val mainLanguageChanged = mainLanguageTag != usableManifest.payload.mainLanguage
                        val currentManifestLocaleTags = usableManifest.payload.locales.mapTo(linkedSetOf()) { it.localeTag }
                        val cleanupResult = cleanupUnpublishedLocales(
                            currentManifestLocaleTags = currentManifestLocaleTags,
                            previousManifestLocaleTags = previousManifestLocaleTags,
                        )
                        changedLocales += cleanupResult.changedLocales
                        // Errors from individual locales and from cleanup do not fail the update;
                        // they travel as the errorMessage of an Updated or NoChange result.
                        val synchronizationErrors = localePass.errors + cleanupResult.errors
                        // The manifest-derived state is replaced only after a completed pass, and
                        // then the available locales list is published again.
                        mainLanguageTag = usableManifest.payload.mainLanguage
                        manifestLocaleNames = usableManifest.payload.locales.associate { it.localeTag to it.name }
                        publishAvailableLocales()
                        return completedUpdate(changedLocales, mainLanguageChanged, synchronizationErrors)
                    }

                    is LocaleSynchronizationPass.StaleManifest -> {
                        // Drop the stored ETag so the next manifest request is unconditional.
                        safeWriteManifest(usableManifest.cachedManifest.copy(etag = null))?.let { errorMessage ->
                            return failedUpdate(errorMessage, changedLocales)
                        }
                        // Example: the first pass gets a stale result, clears the ETag, sets both
                        // flags and loops; if the second, unconditional pass is stale too, the
                        // update fails here.
                        if (staleRetried) {
                            val message = "Locale update failed for ${localePass.localeTag}: manifest remained stale after one refresh (${localePass.message})"
                            logger.error("Synchronization failed because the refreshed manifest is stale")
                            return failedUpdate(message, changedLocales)
                        }
                        logger.info(
                            "Manifest synchronization decision: locale ${localePass.localeTag} returned HTTP 409; " +
                                "invalidate the manifest validator and restart once",
                        )
                        staleRetried = true
                        forceFreshManifest = true
                    }
                }
            }
        }
    }

    /**
     * When persist is true the variant is written first; a write failure is rethrown and the
     * active variant stays unchanged. The revision goes up only when the variant actually changes.
     */
    suspend fun setVariant(variant: DalbeVanVariant, persist: Boolean) {
        ensureCacheHydrated()
        variantMutex.withLock {
            if (persist) {
                runCatching {
                    cacheStore.dalbeVanWriteVariant(config.otaPublishId, variant)
                }.onFailure { error ->
                    logger.error("Failed to persist translation variant", error)
                    throw error
                }
            }
            if (activeVariant != variant) {
                activeVariant = variant
                _revisionFlow.update { it + 1 }
            }
        }
    }

    suspend fun getVariant(): DalbeVanVariant {
        ensureCacheHydrated()
        return variantMutex.withLock { activeVariant }
    }

    /**
     * Walks the manifest locales in order and decides for each whether to skip, fetch a delta or
     * fetch a full payload. The first stale result returns at once and leaves later locales
     * untouched. Other failures are collected as messages, and the locale falls back to its cached
     * content.
     */
    private suspend fun synchronizeLocales(
        manifestPayload: ManifestPayload,
        changedLocales: LinkedHashSet<String>,
    ): LocaleSynchronizationPass {
        val synchronizationErrors = mutableListOf<String>()

        for (locale in manifestPayload.locales) {
            val localeTag = locale.localeTag
            val cachedBundle = safeReadLocaleBundle(localeTag)
            val cachedPayload = cachedBundle?.let { LocalePayloadJsonCodec.decode(it.payload, logger) }
            // A cached bundle counts only if its payload decodes and its stored url still parses;
            // otherwise it is treated as if no cache existed.
            val usableCachedBundle = cachedBundle?.takeIf { bundle ->
                cachedPayload != null && bundle.url.trim().toHttpUrlOrNull() != null
            }
            // Also true when there is no usable bundle, because null never equals a Long. Example:
            // with cached minimum 3 and version 7, manifest 3/7 skips, manifest 3/8 fetches a
            // delta from base 7, and manifest 5/8 fetches a full payload.
            val minimumDeltaChanged = usableCachedBundle?.minimumDeltaBaseVersion != locale.minimumDeltaBaseVersion
            if (!minimumDeltaChanged && usableCachedBundle?.version == locale.version) {
                logger.info(
                    "Locale $localeTag synchronization decision: skip request because " +
                        "version and minimum_delta_base_version match",
                )
                // Cannot throw: the matching non-null versions above mean a usable bundle exists.
                var effectiveBundle = checkNotNull(usableCachedBundle)
                // Only the name and url changed, so the stored metadata is refreshed without a
                // network request. If the write fails, the old bundle is kept and the error is
                // recorded.
                if (effectiveBundle.name != locale.name || effectiveBundle.url != locale.rawUrl) {
                    val metadataCandidate = effectiveBundle.copy(
                        name = locale.name,
                        url = locale.rawUrl,
                    )
                    val writeError = safeWriteLocaleBundle(metadataCandidate)
                    if (writeError == null) {
                        effectiveBundle = metadataCandidate
                        cachedLocaleNames[localeTag] = locale.name
                    } else {
                        synchronizationErrors += writeError
                    }
                }
                // Loads the locale into the repository if it is not there yet; that counts as a
                // change.
                if (ensureLoadedFromCache(localeTag, effectiveBundle, cachedPayload)) {
                    changedLocales += localeTag
                }
                continue
            }
            val synchronizationMode = when {
                usableCachedBundle == null -> "full replacement because no valid cached bundle exists"
                minimumDeltaChanged ->
                    "full replacement because minimum_delta_base_version changed from " +
                        "${usableCachedBundle.minimumDeltaBaseVersion} to ${locale.minimumDeltaBaseVersion}"
                else -> "incremental update because locale version changed"
            }
            logger.info("Locale $localeTag synchronization decision: $synchronizationMode")

            // A null base version asks for a full payload; otherwise the cached version is the
            // delta base.
            val baseVersion = if (minimumDeltaChanged) null else usableCachedBundle?.version
            when (val localeResult = translationClient.fetch(
                payloadUrl = locale.url,
                otaPublishId = config.otaPublishId,
                version = baseVersion,
                targetVersion = locale.version,
            )) {
                is LocalePayloadFetchResult.Updated -> {
                    // A full replacement takes the response as is. Otherwise the delta is merged
                    // onto the cached payload, which is always present on this path, because a
                    // missing bundle makes minimumDeltaChanged true.
                    val mergedPayload = if (minimumDeltaChanged) {
                        DecodedLocalePayload(localeResult.content, localeResult.payload)
                    } else {
                        LocalePayloadJsonCodec.merge(checkNotNull(usableCachedBundle).payload, localeResult.payload, logger)
                    }
                    // If the merge fails, the locale keeps serving its cached content and the
                    // failure is only recorded.
                    if (mergedPayload == null) {
                        val message = "Unable to merge locale update batch for $localeTag"
                        logger.error(message)
                        synchronizationErrors += message
                        if (ensureLoadedFromCache(localeTag, usableCachedBundle, cachedPayload)) {
                            changedLocales += localeTag
                        }
                        continue
                    }
                    // The locale counts as changed when it is not yet in memory, had no usable
                    // cache, or its decoded content differs; a version bump with identical content
                    // is logged as metadata only.
                    val contentChanged = when {
                        !repository.hasLocale(localeTag) -> true
                        usableCachedBundle == null -> true
                        cachedPayload?.content != mergedPayload.content -> true
                        else -> false
                    }
                    val updatedBundle = DalbeVanCachedLocaleBundle(
                        localeTag = localeTag,
                        payload = mergedPayload.payload,
                        minimumDeltaBaseVersion = locale.minimumDeltaBaseVersion,
                        version = locale.version,
                        name = locale.name,
                        url = locale.rawUrl,
                    )
                    // The bundle is written to the store before the repository is updated, so
                    // memory never holds content the store lacks. If the write fails, the previous
                    // usable bundle is served.
                    val errorMessage = safeWriteLocaleBundle(updatedBundle)
                    if (errorMessage != null) {
                        synchronizationErrors += errorMessage
                        if (usableCachedBundle != null && ensureLoadedFromCache(localeTag, usableCachedBundle, cachedPayload)) {
                            changedLocales += localeTag
                        }
                        continue
                    }
                    repository.put(localeTag, mergedPayload.content)
                    cachedLocaleTags += localeTag
                    cachedLocaleNames[localeTag] = locale.name
                    if (contentChanged) {
                        changedLocales += localeTag
                    }
                    logger.info(
                        "Locale $localeTag synchronization applied: " +
                            if (contentChanged) "translation content changed" else "metadata only",
                    )
                }

                is LocalePayloadFetchResult.Failed -> {
                    // The full failure text goes into the result and the verbose log, while the
                    // error log names only the locale.
                    val message = "Locale update failed for $localeTag: ${localeResult.message}"
                    logger.error("Locale synchronization failed for $localeTag")
                    logger.verbose("Locale synchronization failure detail for $localeTag: ${localeResult.message}")
                    synchronizationErrors += message
                    if (ensureLoadedFromCache(localeTag, usableCachedBundle, cachedPayload)) {
                        changedLocales += localeTag
                    }
                }

                is LocalePayloadFetchResult.StaleManifest -> {
                    return LocaleSynchronizationPass.StaleManifest(localeTag, localeResult.message)
                }
            }
        }

        return LocaleSynchronizationPass.Completed(synchronizationErrors)
    }

    /**
     * Errors are joined with newlines into one message. The result is Updated, with a revision
     * bump, when any locale changed or the main language changed; otherwise it is NoChange.
     */
    private fun completedUpdate(
        changedLocales: Set<String>,
        mainLanguageChanged: Boolean,
        synchronizationErrors: List<String>,
    ): DalbeVanUpdateResult {
        val errorMessage = synchronizationErrors.takeIf { it.isNotEmpty() }?.joinToString("\n")
        return if (changedLocales.isNotEmpty() || mainLanguageChanged) {
            _revisionFlow.update { it + 1 }
            logger.info("Synchronization completed: updated")
            DalbeVanUpdateResult(DalbeVanUpdateResult.DalbeVanUpdateStatus.Updated, changedLocales, errorMessage)
        } else {
            logger.info("Synchronization completed: no change")
            DalbeVanUpdateResult(DalbeVanUpdateResult.DalbeVanUpdateStatus.NoChange, errorMessage = errorMessage)
        }
    }

    /**
     * Locales applied before the failure are already in memory, so the revision still goes up and
     * they are reported alongside the failure.
     */
    private fun failedUpdate(
        message: String,
        changedLocales: Set<String>,
    ): DalbeVanUpdateResult {
        if (changedLocales.isNotEmpty()) {
            _revisionFlow.update { it + 1 }
        }
        return DalbeVanUpdateResult(DalbeVanUpdateResult.DalbeVanUpdateStatus.Failed, changedLocales, message)
    }

    /**
     * Reads the volatile main language and variant without locking, so a lookup during an update
     * sees either the old or the new value.
     */
    fun lookup(locale: Locale, key: String): String? {
        return repository.lookup(locale, key, mainLanguageTag, activeVariant)
    }

    fun resolve(locale: Locale, key: String): ResolvedTranslation? {
        return repository.resolve(locale, key, mainLanguageTag, activeVariant)
    }

    fun resolvePlural(
        locale: Locale,
        resourceKey: String,
        quantitySelector: (Locale, Long) -> PluralCategory,
    ): ResolvedTranslation? {
        return repository.resolvePlural(locale, resourceKey, mainLanguageTag, activeVariant, quantitySelector)
    }

    /**
     * Cancels only the jobs this class launched unless the scope is its own, in which case
     * everything in that scope is cancelled.
     */
    fun stop() {
        startupJob?.cancel()
        periodicJob?.cancel()
        if (ownsScope) scope.coroutineContext[Job]?.cancel()
    }

    /**
     * Double-checked: the unlocked test avoids the lock once hydration is done. The order matters,
     * because manifest metadata must load before bundles for loadCachedBundles to filter by it.
     */
    private suspend fun ensureCacheHydrated() {
        if (cacheHydrated) return
        hydrationMutex.withLock {
            if (cacheHydrated) return
            loadCachedVariant()
            loadCachedManifestMetadata()
            loadCachedBundles()
            cacheHydrated = true
        }
    }

    private suspend fun loadCachedVariant() {
        val persistedVariant = runCatching {
            cacheStore.dalbeVanReadVariant(config.otaPublishId)
        }.onFailure { error ->
            logger.error("Failed to read persisted translation variant", error)
        }.getOrNull()
        // A failed or empty read keeps config.initialVariant.
        persistedVariant?.let { activeVariant = it }
    }

    private suspend fun loadCachedBundles() {
        val bundles = runCatching {
            cacheStore.dalbeVanReadAllLocaleBundles().orEmpty()
        }.onFailure { error ->
            logger.error("Failed to read cached locale bundles", error)
        }.getOrElse { emptyList() }
        var loadedCachedLocale = false
        for (bundle in bundles) {
            val localeTag = LocaleTools.normalizeTag(bundle.localeTag)
            // Skips bundles for locales missing from the cached manifest. Without a cached
            // manifest the map is null, the comparison gives null rather than false, and every
            // bundle is kept.
            if (manifestLocaleNames?.containsKey(localeTag) == false) continue
            if (bundle.url.trim().toHttpUrlOrNull() == null) continue
            val decoded = LocalePayloadJsonCodec.decode(bundle.payload, logger)
            if (decoded != null) {
                repository.put(localeTag, decoded.content)
                cachedLocaleTags += localeTag
                cachedLocaleNames[localeTag] = bundle.name
                loadedCachedLocale = true
            }
        }
        publishAvailableLocales()
        // The revision is bumped only if at least one cached locale was actually loaded.
        if (loadedCachedLocale) {
            _revisionFlow.update { it + 1 }
        }
    }

    private suspend fun loadCachedManifestMetadata() {
        // A missing or unparsable cached manifest leaves mainLanguageTag and manifestLocaleNames
        // unset.
        val cachedState = safeReadManifest() ?: return
        val manifestPayload = ManifestJsonParser.parse(cachedState.body, logger) ?: return
        mainLanguageTag = manifestPayload.mainLanguage
        manifestLocaleNames = manifestPayload.locales.associate { it.localeTag to it.name }
        publishAvailableLocales()
    }

    /**
     * Example: 6 hours plus 1 day gives 30 hours, or 108,000,000 ms. A total of zero or less
     * disables periodic checks. Each check waits one full interval first, and its errors are
     * swallowed so the loop keeps running.
     */
    private fun schedulePeriodicChecks() {
        val intervalHours =
            config.updatePolicy.periodicIntervalInHours +
                config.updatePolicy.periodicIntervalInDays * 24L
        if (intervalHours <= 0L) return
        val intervalMillis = intervalHours.toDuration(DurationUnit.HOURS).inWholeMilliseconds
        periodicJob?.cancel()
        periodicJob = scope.launch {
            while (true) {
                delay(intervalMillis)
                runCatching { checkForUpdates() }
            }
        }
    }

    /**
     * Returns true only when this call newly puts the locale into the repository. A locale already
     * in memory returns false but is still marked as cached.
     */
    private suspend fun ensureLoadedFromCache(
        localeTag: String,
        cachedBundle: DalbeVanCachedLocaleBundle?,
        cachedPayload: DecodedLocalePayload? = null,
    ): Boolean {
        if (repository.hasLocale(localeTag)) {
            cachedLocaleTags += localeTag
            return false
        }

        // When no bundle is passed in, it is read from the store; a missing bundle, a bad url or a
        // payload that does not decode returns false.
        val bundle = cachedBundle ?: safeReadLocaleBundle(localeTag) ?: return false
        if (bundle.url.trim().toHttpUrlOrNull() == null) return false
        val decoded = cachedPayload ?: LocalePayloadJsonCodec.decode(bundle.payload, logger) ?: return false
        repository.put(localeTag, decoded.content)
        cachedLocaleTags += localeTag
        cachedLocaleNames[localeTag] = bundle.name
        return true
    }

    /**
     * Lists the manifest tags once a manifest is known, and the cached tags before that, sorted in
     * both cases. A name from the manifest wins over a cached name, and isCached reflects
     * cachedLocaleTags.
     */
    private fun publishAvailableLocales() {
        val currentManifestLocaleNames = manifestLocaleNames
        val localeTags = (currentManifestLocaleNames?.keys ?: cachedLocaleTags).sorted()
        localeConfigPublisher.publishRemoteLocales(localeTags.toSet())
        _availableLocalesFlow.value = localeTags.map { localeTag ->
            DalbeVanAvailableLocale(
                localeTag = localeTag,
                name = currentManifestLocaleNames?.get(localeTag) ?: cachedLocaleNames[localeTag],
                isCached = localeTag in cachedLocaleTags,
            )
        }
    }

    /**
     * Removal candidates are the union of previous manifest tags, stored bundle tags, in-memory
     * cached tags, pending deletions and any quarantine list the store exposes, minus the current
     * manifest tags. A failed delete is kept pending for the next pass, and a successful one
     * clears it.
     */
    private suspend fun cleanupUnpublishedLocales(
        currentManifestLocaleTags: Set<String>,
        previousManifestLocaleTags: Set<String>,
    ): LocaleCleanupResult {
        // A locale that is published again is no longer waiting for deletion.
        pendingLocaleDeletionTags.removeAll(currentManifestLocaleTags)
        val persistedLocaleTags = safeReadAllLocaleBundles()
            .mapTo(linkedSetOf()) { LocaleTools.normalizeTag(it.localeTag) }
        val removedLocaleTags = linkedSetOf<String>()
        removedLocaleTags += previousManifestLocaleTags
        removedLocaleTags += persistedLocaleTags
        removedLocaleTags += cachedLocaleTags
        removedLocaleTags += pendingLocaleDeletionTags
        removedLocaleTags += (cacheStore as? CacheQuarantineState)?.pendingLocaleDeletionTags().orEmpty()
        removedLocaleTags.removeAll(currentManifestLocaleTags)

        val changedLocales = linkedSetOf<String>()
        val errors = mutableListOf<String>()
        for (localeTag in removedLocaleTags) {
            logger.info("Locale $localeTag synchronization decision: remove unpublished locale")
            // Only locales actually present in the repository count as changed; removing a tag
            // that exists only in the store does not bump the revision.
            if (repository.remove(localeTag)) {
                changedLocales += localeTag
            }
            cachedLocaleTags.remove(localeTag)
            cachedLocaleNames.remove(localeTag)
            safeDeleteLocaleBundle(localeTag)?.let { errorMessage ->
                pendingLocaleDeletionTags += localeTag
                errors += errorMessage
            } ?: pendingLocaleDeletionTags.remove(localeTag)
        }
        return LocaleCleanupResult(changedLocales, errors)
    }

    /**
     * Read helpers log failures and return null or an empty list, so callers treat an unreadable
     * store like an empty one.
     */
    private suspend fun safeReadManifest(): DalbeVanCachedManifest? = runCatching {
        cacheStore.dalbeVanReadManifest()
    }.onFailure { error ->
        logger.error("Failed to read cached manifest", error)
    }.getOrNull()

    /**
     * Write and delete helpers return null on success, or the logged error message on failure, for
     * callers to fold into results.
     */
    private suspend fun safeWriteManifest(manifest: DalbeVanCachedManifest): String? = runCatching {
        cacheStore.dalbeVanWriteManifest(manifest)
    }.fold(
        onSuccess = { null },
        onFailure = { error ->
            val message = error.cacheIntegrityMessageOr("Failed to persist manifest update")
            logger.error(message, error)
            message
        },
    )

    private suspend fun safeReadLocaleBundle(localeTag: String): DalbeVanCachedLocaleBundle? = runCatching {
        cacheStore.dalbeVanReadLocaleBundle(localeTag)
    }.onFailure { error ->
        logger.error("Failed to read cached locale bundle for $localeTag", error)
    }.getOrNull()

    private suspend fun safeWriteLocaleBundle(bundle: DalbeVanCachedLocaleBundle): String? = runCatching {
        cacheStore.dalbeVanWriteLocaleBundle(bundle)
    }.fold(
        onSuccess = { null },
        onFailure = { error ->
            val message = error.cacheIntegrityMessageOr("Failed to persist locale update for ${bundle.localeTag}")
            logger.error(message, error)
            message
        },
    )

    private suspend fun safeReadAllLocaleBundles(): List<DalbeVanCachedLocaleBundle> = runCatching {
        cacheStore.dalbeVanReadAllLocaleBundles().orEmpty()
    }.onFailure { error ->
        logger.error("Failed to read cached locale bundles", error)
    }.getOrElse { emptyList() }

    private suspend fun safeDeleteLocaleBundle(localeTag: String): String? = runCatching {
        cacheStore.dalbeVanDeleteLocaleBundle(localeTag)
    }.fold(
        onSuccess = { null },
        onFailure = { error ->
            val message = error.cacheIntegrityMessageOr("Failed to delete cached locale bundle for $localeTag")
            logger.error(message, error)
            message
        },
    )
}

/**
 * A CacheIntegrityException supplies its own message when it has one; any other error uses the
 * fallback text.
 */
internal fun Throwable.cacheIntegrityMessageOr(fallback: String): String {
    return if (this is CacheIntegrityException) {
        message ?: fallback
    } else {
        fallback
    }
}
