/*
 * Process-wide entry point that holds at most one OtaLocalizationController at a time. setup
 * builds the runtime config, logger, cache store and locale-config publisher, then swaps
 * controllers under a lock. Every other call reads the volatile controller. Before setup,
 * checkForUpdates returns a Failed result, the variant calls throw, resolve calls return null, and
 * the flow getters hand out fallback flows. Plural lookups let the controller pick the supplying
 * locale and offset, and this object then chooses the plural category from resources for that
 * locale.
 */
package dalbevan

import android.app.Application
import android.content.Context
import android.content.res.Resources
import java.util.Locale
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import dalbevan.internal.AndroidCacheStore
import dalbevan.internal.AndroidLocaleConfigPublisher
import dalbevan.internal.LocaleTools
import dalbevan.internal.OtaLocalizationController
import dalbevan.internal.PluralQuantitySelector
import dalbevan.internal.ResolvedTranslation
import dalbevan.internal.RuntimeConfigResolver
import dalbevan.internal.SdkLogger

object DalbeVan {
    private val lock = Any()
    /**
     * These flows are returned while no controller exists. Nothing here emits to them, so they
     * stay at 0 and an empty list.
     */
    private val fallbackRevisionFlow = MutableStateFlow(0)
    private val fallbackAvailableLocalesFlow = MutableStateFlow<List<DalbeVanAvailableLocale>>(emptyList())

    /**
     * Volatile so that lock-free readers see the controller most recently installed by setup.
     */
    @Volatile
    private var controller: OtaLocalizationController? = null

    fun setup(
        app: Application,
        otaPublishId: String,
        updatePolicy: DalbeVanUpdatePolicy = DalbeVanUpdatePolicy(),
        cacheStore: DalbeVanCacheStore? = null,
        requestTimeout: Duration = 10.toDuration(DurationUnit.SECONDS),
        logLevel: DalbeVanLogLevel = DalbeVanLogLevel.Off,
        variant: DalbeVanVariant = DalbeVanVariant.Main,
    ) {
        val logger = SdkLogger(configuredLevel = logLevel)
        val runtimeConfig = RuntimeConfigResolver.resolve(
            setupOtaPublishId = otaPublishId,
            updatePolicy = updatePolicy,
            requestTimeout = requestTimeout,
            setupVariant = variant,
        )
        // A caller-supplied store takes precedence. Otherwise the default store is built on the
        // application context so it does not hold an Activity.
        val store = cacheStore ?: AndroidCacheStore(app.applicationContext)
        val newController = OtaLocalizationController(
            config = runtimeConfig,
            cacheStore = store,
            logger = logger,
            localeConfigPublisher = AndroidLocaleConfigPublisher(app.applicationContext, logger),
        )
        // The lock serialises concurrent setup calls, so the previous controller is stopped before
        // its replacement is installed and started.
        synchronized(lock) {
            controller?.stop()
            this.controller = newController
            newController.start()
        }
    }

    /** Sets up DalbeVan with the main translation variant. */
    fun setup(
        app: Application,
        otaPublishId: String,
        updatePolicy: DalbeVanUpdatePolicy = DalbeVanUpdatePolicy(),
        cacheStore: DalbeVanCacheStore? = null,
        requestTimeout: Duration = 10.toDuration(DurationUnit.SECONDS),
        logLevel: DalbeVanLogLevel = DalbeVanLogLevel.Off,
    ) {
        setup(app, otaPublishId, updatePolicy, cacheStore, requestTimeout, logLevel, DalbeVanVariant.Main)
    }

    suspend fun checkForUpdates(): DalbeVanUpdateResult {
        // Before setup, this reports a Failed result instead of throwing, unlike the variant
        // calls.
        val activeController = controller ?: return DalbeVanUpdateResult(
            status = DalbeVanUpdateResult.DalbeVanUpdateStatus.Failed,
            errorMessage = "DalbeVan.setup(...) must be called before checkForUpdates().",
        )
        return activeController.checkForUpdates()
    }

    suspend fun getVariant(): DalbeVanVariant {
        // error throws IllegalStateException when setup has not run.
        val activeController = controller ?: error("DalbeVan.setup(...) must be called before getVariant().")
        return activeController.getVariant()
    }

    suspend fun setVariant(variant: DalbeVanVariant = DalbeVanVariant.Main, persist: Boolean = false) {
        val activeController = controller ?: error("DalbeVan.setup(...) must be called before setVariant(...).")
        activeController.setVariant(variant = variant, persist = persist)
    }

    suspend fun resetVariant() {
        // Persists Main, so a stored variant is overwritten rather than only changed for this run.
        setVariant(DalbeVanVariant.Main, persist = true)
    }

    /**
     * A collector that obtains the fallback flow before setup keeps that fallback and never sees
     * the controller's revisions.
     */
    fun getRevisionFlow(): StateFlow<Int> = controller?.revisionFlow ?: fallbackRevisionFlow

    fun getAvailableLocalesFlow(): StateFlow<List<DalbeVanAvailableLocale>> =
        controller?.availableLocalesFlow ?: fallbackAvailableLocalesFlow

    internal fun resolveTranslation(context: Context, key: String): ResolvedTranslation? {
        val activeController = controller ?: return null
        return activeController.resolve(lookupLocale(context), key)
    }

    internal fun resolvePluralTranslation(
        context: Context,
        fallbackResources: Resources,
        key: String,
        quantity: Int,
    ): ResolvedTranslation? {
        val activeController = controller ?: return null
        return activeController.resolvePlural(
            locale = lookupLocale(context),
            resourceKey = key,
            quantitySelector = { supplyingLocale, offset ->
                val localizedResources = LocaleTools.resourcesForLocale(fallbackResources, supplyingLocale)
                val adjustedQuantity = adjustedPluralQuantity(quantity, offset)
                PluralQuantitySelector.select(localizedResources, adjustedQuantity)
            },
        )
    }

    internal fun lookupLocale(context: Context): Locale = LocaleTools.currentLocale(context)

    /**
     * The subtraction is done in Long and clamped to Int. For example, quantity 5 with offset 1
     * gives 4, and quantity 0 with offset 3000000000 gives -3000000000, which is clamped to
     * Int.MIN_VALUE.
     */
    internal fun adjustedPluralQuantity(quantity: Int, offset: Long): Int {
        val adjusted = try {
            Math.subtractExact(quantity.toLong(), offset)
        } catch (_: ArithmeticException) {
            // Overflow can only come from an extreme offset. A positive offset overflows downward
            // and a negative one upward, so the result saturates in that direction before
            // clamping.
            if (offset > 0L) Long.MIN_VALUE else Long.MAX_VALUE
        }
        return adjusted.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
    }
}
