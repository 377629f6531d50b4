@file:JvmName("RuntimeConfigKt")

package dalbevan.internal

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Parsed once when the file class loads; toHttpUrl throws if this literal is malformed.
 */
@Suppress("TopLevelPropertyNaming")
private val FixedManifestUrl = "https://translations.example/api/sdk/translations/manifest".toHttpUrl()

/**
 * The JVM system property dalbevan.manifestUrl, when set, points the SDK at another server.
 */
internal fun getFixedManifestUrl(): HttpUrl =
    System.getProperty("dalbevan.manifestUrl")?.toHttpUrl() ?: FixedManifestUrl
