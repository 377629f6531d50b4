/*
 * Holds the validated settings the SDK runs with and resolves the manifest address, letting a JVM
 * system property replace the built-in one.
 */
package dalbevan.internal

import kotlin.time.Duration
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import dalbevan.DalbeVanUpdatePolicy
import dalbevan.DalbeVanVariant

internal data class RuntimeConfig(
    val otaPublishId: String,
    val requestTimeout: Duration,
    val updatePolicy: DalbeVanUpdatePolicy,
    val initialVariant: DalbeVanVariant = DalbeVanVariant.Main
)

/**
 * A malformed dalbevan.manifestUrl makes toHttpUrl throw IllegalArgumentException rather than fall
 * back to this default.
 */
@Suppress("TopLevelPropertyNaming")
private val FixedManifestUrl = "https://translations.example/api/sdk/translations/manifest".toHttpUrl()

/**
 * The JVM system property dalbevan.manifestUrl, when set, points the SDK at another server.
 */
internal fun getFixedManifestUrl(): HttpUrl =
    System.getProperty("dalbevan.manifestUrl")?.toHttpUrl() ?: FixedManifestUrl
